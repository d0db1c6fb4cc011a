/*
 * Builds and drives a modal Swing dialog for the license account. It has a sign-in page with an
 * e-mail-code path and a license-key path, and an account page that shows the entitlement, prices
 * and purchase actions. Every network call goes through run, which shows the busy bar, executes a
 * Task on a SwingWorker and hands the result or a LicenseException back on the event thread. The
 * LicenseManager listener redraws through showState, which picks the page, rebuilds the account
 * page only when viewKey's fingerprint changes, and confirms a browser purchase started by buy
 * once the polled entitlement shows it. Static fields keep the catalogue and a pending sign-in
 * code across dialog instances.
 */
package com.teldatix.pm;

import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.FlatLaf;
import com.teldatix.pm.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** The "License & subscription" screen: e-mail sign-in, status, plans, checkout, activation. */
final class LicenseUI extends InlineDialog {

    /**
     * Both formatters render instants in the system default time zone. DATE gives day, full month
     * name and year; DATE_TIME adds abbreviated month and a 24-hour time, and is used for the
     * trial end.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMMM yyyy").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Accent colours for the status line and cards: OK after success, WARN for states that need
     * attention, BAD for errors. Passing null instead leaves the colour neutral.
     */
    private static final Color OK = new Color(0x16A34A);
    private static final Color WARN = new Color(0xD97706);
    private static final Color BAD = new Color(0xDC2626);

    private static final int WIDTH = 500;

    /** The product catalogue, fetched once and shared between dialogs until sign-out. */
    private static JSONObject catalogCache;

    /**
     * catalogLoading stops loadCatalog from starting a second fetch while one is running.
     * catalogFailed stops showState from refetching on every redraw and makes buyCard show a Try
     * again button instead.
     */
    private boolean catalogLoading;
    private boolean catalogFailed;
    /** Which state the account page was last rebuilt for — rebuild only when it really changes
     *  (a rebuild kills text selection and the focused button). */
    private String shownView;

    /**
     * The process-wide license singleton; all account state shown here is read from it and all
     * network actions go through it.
     */
    private final LicenseManager license = LicenseManager.get();
    /**
     * Switches the centre area between the "signin" and "account" pages; showState chooses the
     * page from the signed-in flag.
     */
    private final java.awt.CardLayout cards = new java.awt.CardLayout();
    private final JPanel pages = new JPanel(cards);

    // header
    private final JLabel subtitle = new JLabel();
    /**
     * Indeterminate strip shown only while run has work outstanding.
     */
    private final JProgressBar busy = new JProgressBar();
    /**
     * The single status line; it is written only through say, which also re-packs the dialog.
     */
    private final WrapText message = new WrapText("").small();

    // signed in
    private final JLabel signedInAs = new JLabel();
    /**
     * Visible only while signed in; showState toggles it on every redraw.
     */
    private final JButton signOut = linkButton("Sign out");

    // sign-in
    private final JTextField email = new JTextField();
    private final JButton sendCode = new JButton("Send sign-in code");
    /**
     * Hidden until a code has been requested or the user says they already have one; showCodeEntry
     * reveals it.
     */
    private final JPanel codeRow = new JPanel();
    private final WrapText codeSentTo = new WrapText("").small();
    private final JTextField code = new JTextField();
    private final JButton verify = new JButton("Sign in");
    private final JButton haveCode = linkButton("I already have a code");
    private final JButton keyLink = linkButton("Activate with a license key");
    /**
     * Key-path inputs. The key is paired with the address in the shared email field, and nothing
     * is activated until the e-mailed code in keyCode is confirmed.
     */
    private final JTextField signInKey = new JTextField();
    private final JButton keyActivate = new JButton("Continue");
    /**
     * Starts hidden and is revealed by keyLink; keyCodeRow sits inside it, so the confirmation
     * step can only appear after this panel is shown.
     */
    private final JPanel keyEntry = new JPanel();
    // the e-mail-it-to-you confirmation step that follows pressing Continue
    private final JPanel keyCodeRow = new JPanel();
    private final WrapText keyCodeSentTo = new WrapText("").small();
    private final JTextField keyCode = new JTextField();
    private final JButton keyConfirm = new JButton("Confirm and activate");

    /** The address a code was requested for and when it lapses — survives the dialog closing,
     *  so reopening shows the code entry again. Kept in memory only. */
    private static String pendingEmail;
    /**
     * Set to 600 seconds after a successful send, and cleared with pendingEmail after a successful
     * sign-in or key activation.
     */
    private static Instant pendingUntil;

    // signed in
    private final JPanel account = new JPanel();

    /* A {@link LicenseManager} listener is a strong reference held by a process-wide singleton,
     * so it MUST be removed or every closed window leaks and stays wired to live state. */
    private final Runnable listener = this::showState;
    /**
     * Non-null while a browser purchase started by buy is awaiting confirmation; showState stops
     * and clears it once the entitlement shows the purchase.
     */
    private javax.swing.Timer purchaseWatch;
    /** The end date before a purchase that extends the license; a later end date marks the
     *  purchase complete. */
    private Instant extendingFrom;
    /** True while the browser session is turning automatic renewal ON: only automatic renewal
     *  being on marks that complete, never an end-date change. */
    private boolean turningRenewalOn;
    /**
     * True from the start of run until its worker's done; while true, further run calls are
     * dropped, not queued, so double clicks cannot send two requests.
     */
    private boolean working;

    /**
     * Order matters: build creates every component before the listener can fire, and showState
     * fills them before pack measures the first page.
     */
    private LicenseUI(Window owner) {
        super(owner, "License & Subscription", Dialog.ModalityType.APPLICATION_MODAL);
        setIconImages(AppLogo.windowIcons());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        build();
        license.addListener(listener);
        // Escape goes through dispose, so the listener is removed just as with the Close button.
        getRootPane().registerKeyboardAction(e -> dispose(),
                javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
                javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
        showState();
        pack();
        // Fixes the minimum width at 540 px while keeping the height that pack just measured.
        setMinimumSize(new Dimension(540, getHeight()));
        setLocationRelativeTo(owner);
    }

    /**
     * When already signed in, a refresh starts before the dialog opens. Its result is ignored
     * here, because the new entitlement reaches the screen through showState.
     */
    static void open(Window owner) {
        var ui = new LicenseUI(owner);
        // Confirm the license in the background; the fresh answer redraws the screen through
        // the listener.
        if (LicenseManager.get().isSignedIn()) {
            ui.run("Checking your license…", () -> {
                LicenseManager.get().refresh();
                return null;
            }, result -> {
            });
        }
        ui.open(owner, "license");
    }

    /**
     * Every close path ends here: the Close button, Escape and the window close button under
     * DISPOSE_ON_CLOSE. It detaches from the singleton and stops the purchase poll, so nothing
     * keeps calling into a closed window.
     */
    @Override
    public void dispose() {
        license.removeListener(listener);
        if (purchaseWatch != null) purchaseWatch.stop();
        super.dispose();
    }

    // ----- layout -----

    private void build() {
        // Layout: logo and title block on top, the card pages in the centre, and at the bottom the
        // busy strip, the status line and a footer with the signed-in label and Close.
        var title = new JLabel("!Locker Pro");
        title.putClientProperty(FlatClientProperties.STYLE_CLASS, "h2");
        subtitle.putClientProperty(FlatClientProperties.STYLE, "foreground: $Label.disabledForeground");

        var head = vertical(title, Box.createVerticalStrut(2), subtitle);
        var header = new JPanel(new BorderLayout(14, 0));
        header.add(new JLabel(new AppLogo(48)), BorderLayout.WEST);
        header.add(head, BorderLayout.CENTER);
        header.setBorder(BorderFactory.createEmptyBorder(20, 24, 12, 24));

        pages.add(topAligned(buildSignIn()), "signin");

        account.setLayout(new BoxLayout(account, BoxLayout.Y_AXIS));
        account.setBorder(BorderFactory.createEmptyBorder(4, 24, 8, 24));
        pages.add(topAligned(account), "account");

        busy.setIndeterminate(true);
        busy.setVisible(false);
        // A 3 px preferred height makes the progress bar a thin line; BorderLayout NORTH stretches
        // it to the full width.
        busy.setPreferredSize(new Dimension(10, 3));
        busy.putClientProperty(FlatClientProperties.STYLE, "arc: 0");

        message.setBorder(BorderFactory.createEmptyBorder(0, 24, 6, 24));

        signedInAs.putClientProperty(FlatClientProperties.STYLE_CLASS, "small");
        signedInAs.putClientProperty(FlatClientProperties.STYLE, "foreground: $Label.disabledForeground");
        // Sign-out also drops the static catalogue and the failure flag, so the next sign-in
        // fetches prices afresh. The status line is cleared, but the page itself is not switched
        // here.
        signOut.addActionListener(e -> {
            license.signOut();
            catalogCache = null;
            catalogFailed = false;
            say(null, null);
        });

        var close = new JButton("Close");
        close.addActionListener(e -> dispose());

        var signedLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        signedLeft.add(signedInAs);
        signedLeft.add(Box.createHorizontalStrut(6));
        signedLeft.add(signOut);

        var foot = new JPanel(new BorderLayout());
        // A one-pixel top separator drawn in the theme's separator colour, inside the padding.
        foot.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("Separator.foreground")),
                BorderFactory.createEmptyBorder(10, 24, 12, 16)));
        foot.add(signedLeft, BorderLayout.WEST);
        foot.add(close, BorderLayout.EAST);

        var bottom = new JPanel(new BorderLayout());
        bottom.add(busy, BorderLayout.NORTH);
        bottom.add(message, BorderLayout.CENTER);
        bottom.add(foot, BorderLayout.SOUTH);

        var root = new JPanel(new BorderLayout());
        root.add(header, BorderLayout.NORTH);
        root.add(pages, BorderLayout.CENTER);
        root.add(bottom, BorderLayout.SOUTH);
        setContentPane(root);
    }

    private JComponent buildSignIn() {
        // The sign-in page holds one e-mail field shared by both paths: the code path below it,
        // and the key path revealed by keyLink.
        var hint = wrapped("Sign in with your e-mail address to start your 7-day free trial or to "
                + "activate !Locker Pro. We send you a one-time code; no password needed. This is only for your "
                + "license: your vault and its records stay where they are.", false);

        email.putClientProperty(FlatClientProperties.PLACEHOLDER_TEXT, "you@company.com");
        code.putClientProperty(FlatClientProperties.PLACEHOLDER_TEXT, "6-digit code");
        code.putClientProperty(FlatClientProperties.STYLE, "font: +4");
        // sendCode is first marked borderless, but styleAccent then clears the button type and
        // replaces the style, so it ends up drawn as an accent pill.
        sendCode.putClientProperty(FlatClientProperties.BUTTON_TYPE, "borderless");
        styleAccent(sendCode);
        styleAccent(verify);
        // Pressing Enter in the e-mail field does the same as the button.
        sendCode.addActionListener(e -> sendCode());
        email.addActionListener(e -> sendCode());

        // A code already received can be typed in without requesting another; the server still
        // checks the e-mail address and the code together.
        haveCode.addActionListener(e -> {
            // The address is only checked locally here; no request is sent before the code entry
            // opens.
            var address = email.getText().trim();
            if (!isEmail(address)) {
                say("Enter the e-mail address the code was sent to.", BAD);
                email.requestFocusInWindow();
                return;
            }
            showCodeEntry(address, "Enter the 6-digit code from the e-mail we sent to " + address
                    + ". Codes are valid for 10 minutes; only the newest one works.");
        });

        verify.addActionListener(e -> verifyCode());
        code.addActionListener(e -> verifyCode());

        // Back to the e-mail field, editable again.
        var wrongEmail = linkButton("Use another e-mail");
        // Undoes what showCodeEntry changed: hides the code row, unlocks the e-mail field and
        // brings back both request buttons.
        wrongEmail.addActionListener(e -> {
            codeRow.setVisible(false);
            email.setEnabled(true);
            sendCode.setVisible(true);
            haveCode.setVisible(true);
            email.requestFocusInWindow();
            pack();
        });
        var resend = linkButton("Send a new code");
        resend.addActionListener(e -> sendCode());

        // The code step: explanation, code field, Sign in, then links for a new code or another
        // address.
        codeRow.setLayout(new BoxLayout(codeRow, BoxLayout.Y_AXIS));
        codeRow.add(left(codeSentTo));
        codeRow.add(Box.createVerticalStrut(6));
        codeRow.add(left(code));
        codeRow.add(Box.createVerticalStrut(10));
        codeRow.add(left(verify));
        codeRow.add(Box.createVerticalStrut(4));
        codeRow.add(left(row(resend, wrongEmail)));
        codeRow.setVisible(false);

        // The key path reuses the e-mail field above: the key is activated for that address.
        signInKey.putClientProperty(FlatClientProperties.PLACEHOLDER_TEXT, "LK-XXXXX-XXXXX-XXXXX-XXXXX");
        signInKey.putClientProperty(FlatClientProperties.STYLE, "font: +2");
        styleAccent(keyActivate);
        keyActivate.addActionListener(e -> requestKeyCode());
        signInKey.addActionListener(e -> requestKeyCode());

        // The key does not activate on its own: a code e-mailed to the address confirms the
        // license belongs to it.
        keyCode.putClientProperty(FlatClientProperties.PLACEHOLDER_TEXT, "6-digit code");
        keyCode.putClientProperty(FlatClientProperties.STYLE, "font: +4");
        styleAccent(keyConfirm);
        // The raw field text is passed on; activateWithKey strips non-digits and checks the
        // length.
        keyConfirm.addActionListener(e -> activateWithKey(keyCode.getText(), false));
        keyCode.addActionListener(e -> activateWithKey(keyCode.getText(), false));
        var keyResend = linkButton("Send a new code");
        keyResend.addActionListener(e -> requestKeyCode());
        var keyWrong = linkButton("Change e-mail or key");
        // Unlocks both the address and the key and brings back Continue, so a corrected pair can
        // request a fresh code.
        keyWrong.addActionListener(e -> {
            keyCodeRow.setVisible(false);
            keyActivate.setVisible(true);
            email.setEnabled(true);
            signInKey.setEnabled(true);
            signInKey.requestFocusInWindow();
            pack();
        });
        keyCodeRow.setLayout(new BoxLayout(keyCodeRow, BoxLayout.Y_AXIS));
        keyCodeRow.add(left(keyCodeSentTo));
        keyCodeRow.add(Box.createVerticalStrut(6));
        keyCodeRow.add(left(keyCode));
        keyCodeRow.add(Box.createVerticalStrut(10));
        keyCodeRow.add(left(keyConfirm));
        keyCodeRow.add(Box.createVerticalStrut(4));
        keyCodeRow.add(left(row(keyResend, keyWrong)));
        keyCodeRow.setVisible(false);

        // The link hides itself once the key entry is shown, so it cannot be clicked twice.
        keyLink.addActionListener(e -> {
            keyLink.setVisible(false);
            keyEntry.setVisible(true);
            signInKey.requestFocusInWindow();
            pack();
        });
        keyEntry.setLayout(new BoxLayout(keyEntry, BoxLayout.Y_AXIS));
        keyEntry.add(left(label("License key")));
        keyEntry.add(Box.createVerticalStrut(4));
        keyEntry.add(left(signInKey));
        keyEntry.add(Box.createVerticalStrut(6));
        keyEntry.add(left(wrapped("Enter the e-mail address above and the key from your "
                + "license e-mail. To confirm the license is yours, we e-mail a 6-digit code to "
                + "that address. The license works on one computer at a time.", true)));
        keyEntry.add(Box.createVerticalStrut(10));
        keyEntry.add(left(keyActivate));
        keyEntry.add(Box.createVerticalStrut(8));
        // Nested inside keyEntry, so it stays hidden while keyEntry is hidden, even if it has been
        // made visible.
        keyEntry.add(keyCodeRow);
        keyEntry.setVisible(false);

        var privacy = wrapped("Your e-mail is used only for your license, receipts and important "
                + "account messages.", true);

        var p = vertical(
                hint,
                Box.createVerticalStrut(14),
                left(label("E-mail address")),
                Box.createVerticalStrut(4),
                left(email),
                Box.createVerticalStrut(10),
                left(row(sendCode, haveCode)),
                Box.createVerticalStrut(8),
                codeRow,
                Box.createVerticalStrut(14),
                left(keyLink),
                keyEntry,
                Box.createVerticalStrut(14),
                privacy);
        p.setBorder(BorderFactory.createEmptyBorder(4, 24, 12, 24));
        // A code sent earlier this session and still valid: reopen straight at the code entry.
        if (pendingEmail != null && pendingUntil != null && Instant.now().isBefore(pendingUntil)) {
            // pendingEmail is static, so a new dialog in the same process reopens at the code
            // entry. The time shown is the expiry set in sendCode; for example, a code sent at
            // 14:02 reads valid until 14:12.
            showCodeEntry(pendingEmail,
                    "We sent a 6-digit code to " + pendingEmail + ". It is valid until "
                            + DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
                            .format(pendingUntil) + ".");
        }
        return p;
    }

    /** Show the six-digit entry for {@code address} with {@code sentTo} as its explanation. */
    private void showCodeEntry(String address, String sentTo) {
        // Locks the e-mail field so the address sent with the code cannot drift from the one the
        // code was requested for. It clears any old code and the status line, then re-packs for
        // the new row.
        email.setText(address);
        email.setEnabled(false);
        sendCode.setVisible(false);
        haveCode.setVisible(false);
        codeSentTo.setText(sentTo);
        codeRow.setVisible(true);
        code.setText("");
        code.requestFocusInWindow();
        say(null, null);
        pack();
    }

    /** A deliberately permissive local e-mail format check. */
    private static boolean isEmail(String value) {
        return value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    // ----- state -----

    private void showState() {
        // Runs from the constructor, from the LicenseManager listener and after a catalogue fetch.
        // It updates the footer, subtitle and page on each call, but rebuilds the account page
        // only when the fingerprint changed.
        var signedIn = license.isSignedIn();
        var e = license.entitlement();
        signedInAs.setText(signedIn && e != null ? "Signed in as " + e.email : "");
        signOut.setVisible(signedIn);

        // shownView is updated before any rebuild, so the next call compares against the state now
        // being drawn.
        var view = viewKey(signedIn, e);
        var changed = !view.equals(shownView);
        shownView = view;

        if (!signedIn) {
            subtitle.setText("Encrypt and lock your personal data.");
            cards.show(pages, "signin");
        } else {
            subtitle.setText(stateLine(e));
            if (changed) rebuildAccount(e);
            cards.show(pages, "account");
            // Prices are needed only for a non-Pro entitlement. After a failed fetch nothing
            // refetches automatically; otherwise loadCatalog, which calls showState when done,
            // would retry in a loop.
            if (e != null && !e.isPro() && catalogCache == null && !catalogFailed) loadCatalog();
        }
        // Confirm only a purchase this window started: turning renewal on completes when
        // automatic renewal is on, extending completes when the end date moves past the old one.
        var extended = extendingFrom != null && e != null && e.until != null && e.until.isAfter(extendingFrom);
        var renewed = turningRenewalOn && e != null && e.autoRenew;
        // The completion rule depends on what buy recorded. Turning renewal on needs autoRenew;
        // extending needs a later end date; a first purchase, with no baseline, needs only isPro.
        // Without a running poll, nothing is announced.
        if (e != null && e.isPro() && purchaseWatch != null
                && (turningRenewalOn ? renewed : (extendingFrom == null || extended))) {
            purchaseWatch.stop();
            purchaseWatch = null;
            extendingFrom = null;
            turningRenewalOn = false;
            // Picks the success text for the case that completed; the first renewal date falls
            // back to until when renewsAt is absent.
            say(renewed
                            ? "Automatic renewal is on. The first payment is on "
                            + DATE.format(e.renewsAt != null ? e.renewsAt : e.until) + "."
                            : extended
                            ? "Thank you! Your license now runs until " + DATE.format(e.until) + "."
                            : "Thank you! !Locker Pro is active.", OK);
        }
        // On a changed view the layout is redone; pack runs only when showing, because the
        // constructor packs the dialog itself.
        if (changed) {
            // Re-measure the dialog to the new content.
            revalidate();
            repaint();
            if (isShowing()) pack();
        }
    }

    /**
     * A fingerprint of everything the account page renders: when it changes the page is rebuilt,
     * when it does not the page is left alone, because rebuilding kills text selection and a
     * focused button.
     */
    private String viewKey(boolean signedIn, Entitlement e) {
        // No entitlement while signed in gives "checking". Otherwise the key joins every rendered
        // field with "|", so any change to one of them yields a different string.
        if (!signedIn) return "signed-out";
        if (e == null) return "checking";
        // One now is used for every time-based part, so the key parts cannot disagree with each
        // other.
        var now = Instant.now();
        return String.join("|",
                e.email, e.kind, String.valueOf(e.reason), String.valueOf(e.until),
                String.valueOf(e.autoRenew), String.valueOf(e.renewsAt), String.valueOf(e.paymentProblem),
                String.valueOf(e.trialAvailable), String.valueOf(e.trialHours),
                String.valueOf(e.subscriptionStatus), String.valueOf(e.canResume),
                String.valueOf(e.paidOnce), String.valueOf(e.extendPlan), String.valueOf(e.renewPlan),
                String.valueOf(e.inUseOn), String.valueOf(e.licenseHint),
                // The moments that change the answer: use being allowed, the expiry passing,
                // and the clock being caught wrong.
                String.valueOf(e.allowsUse(now)), String.valueOf(!now.isBefore(e.expires)),
                String.valueOf(license.clockTurnedBack()),
                // A running free trial counts down on screen, so its remaining time is part of
                // what the page says.
                e.isTrial() && e.until != null && e.allowsUse(now)
                        ? remaining(Duration.between(now, e.until)) : "",
                // Prices arriving from the catalogue fetch rebuild the page.
                catalogCache == null ? (catalogFailed ? "prices-failed" : "prices-loading")
                        : "prices-" + System.identityHashCode(catalogCache));
    }

    /**
     * Order matters: a clock turned back wins over an active Pro or trial entitlement, and Pro is
     * tested before trial.
     */
    private String stateLine(Entitlement e) {
        if (e == null) return "Checking your license…";
        if (license.clockTurnedBack()) return "Your computer's clock looks wrong";
        if (e.isPro() && e.allowsUse(Instant.now())) return "Active";
        if (e.isTrial() && e.allowsUse(Instant.now())) return "Free trial";
        return "Not active";
    }

    /**
     * A chain of early returns, first match wins: no entitlement yet, clock turned back, local
     * answer past e.expires, the Pro page, and finally the trial or ended-state card followed by
     * prices and the key entry.
     */
    private void rebuildAccount(Entitlement e) {
        account.removeAll();
        var now = Instant.now();
        if (e == null) {
            account.add(card(null, "Checking your license…", "Connecting to the license server.", null));
            return;
        }
        if (license.clockTurnedBack()) {
            account.add(card(BAD, "Check your computer's clock",
                    "The date and time on this computer are earlier than expected. Correct them in "
                            + "Windows settings, then click Check again.", null));
            account.add(Box.createVerticalStrut(10));
            account.add(left(actionButton("Check again", this::checkAgain)));
            return;
        }
        // Only Pro and trial entitlements ask to go online once e.expires has passed; other
        // entitlements fall through to the state card.
        if (!now.isBefore(e.expires) && (e.isPro() || e.isTrial())) {
            account.add(card(WARN, "Please connect to the internet",
                    "!Locker needs to confirm your license with the server now and then. Connect to the "
                            + "internet and click Check again.", null));
            account.add(Box.createVerticalStrut(10));
            account.add(left(actionButton("Check again", this::checkAgain)));
            return;
        }
        if (e.isPro()) {
            // Say how the license renews, or that it does not.
            var subscribed = e.subscriptionStatus != null;
            // The first true test picks the sentence: automatic renewal with a date, no end date,
            // subscription that can resume, subscription that cannot, paid once, or otherwise a
            // granted license that never renews. The plan fields then add which follow-up actions
            // exist.
            var status = e.autoRenew && e.renewsAt != null
                    ? "Renews automatically on " + DATE.format(e.renewsAt) + "."
                    : e.hasNoEndDate()
                    ? "Your license has no end date."
                    : subscribed && e.canResume
                    ? "Active until " + DATE.format(e.until) + ". Automatic renewal is off, so you "
                    + "will not be charged again. You can turn it back on until then."
                    : subscribed
                    ? "Active until " + DATE.format(e.until) + ". Automatic renewal is off, so you "
                    + "will not be charged again." + (e.renewPlan != null
                    ? " You can turn it back on, or add a year paid once."
                    : e.extendPlan != null ? " You can add another year here, paid once."
                    : " You can buy a new subscription here when it ends.")
                    : e.paidOnce
                    ? "Active until " + DATE.format(e.until) + ". You paid once, so it does not renew "
                    + "and you will not be charged again." + (e.renewPlan != null
                    ? " You can turn on automatic renewal, or add a year paid once."
                    : e.extendPlan != null ? " You can add another year here at any time." : "")
                    : "Active until " + DATE.format(e.until) + ". This license was given to you "
                    + "and does not renew.";
            // The key hint and a separating dot are added only when the entitlement carries one.
            var footer = (e.licenseHint != null ? "License " + e.licenseHint + " · " : "") + "Activated on this computer";
            account.add(card(OK, e.productName + " is active", status, footer));
            if (e.paymentProblem) {
                account.add(Box.createVerticalStrut(8));
                account.add(card(WARN, "Payment problem",
                        "Your last renewal payment did not go through. Update your payment method under "
                                + "Manage subscription.", null));
            }
            account.add(Box.createVerticalStrut(14));
            // Created up front because it sits either beside Manage subscription or on a row of
            // its own.
            var moveOut = actionButton("Use on another computer…", this::releaseComputer);
            // Turning automatic renewal on is the accented action; buying another year is the
            // plain one. Both open the browser.
            if (e.renewPlan != null || e.extendPlan != null) {
                // The enclosing test guarantees at least one of the two plans, so the row below
                // never gets only nulls.
                JButton turnOn = null;
                if (e.renewPlan != null) {
                    turnOn = actionButton(subscribed ? "Turn automatic renewal back on"
                            : "Turn on automatic renewal", () -> buy(e.renewPlan));
                    styleAccent(turnOn);
                    turnOn.setIcon(Icons.of(Icons.Glyph.EXTERNAL, AppInfo.INK));
                    turnOn.setHorizontalTextPosition(SwingConstants.LEFT);
                }
                var buyMore = e.extendPlan != null ? actionButton("Buy another year", () -> buy(e.extendPlan))
                        : null;
                if (buyMore != null) {
                    buyMore.setIcon(Icons.of(Icons.Glyph.EXTERNAL));
                    buyMore.setHorizontalTextPosition(SwingConstants.LEFT);
                }
                // Both buttons share a row when both exist; otherwise the one that exists stands
                // alone.
                account.add(left(turnOn != null && buyMore != null
                        ? row(turnOn, buyMore) : row(turnOn != null ? turnOn : buyMore)));
                account.add(Box.createVerticalStrut(6));
                account.add(wrapped((turnOn != null ? "Automatic renewal starts when this license ends on "
                        + DATE.format(e.until) + ": you approve it in your browser now and nothing "
                        + "is charged today. " : "") + (buyMore != null
                        ? "Buy another year adds one year to this license, paid once. " : "")
                        + "Your license key stays the same.", true));
                account.add(Box.createVerticalStrut(12));
            }
            // A non-null subscriptionStatus marks a subscription, which adds the portal button
            // and, when it can resume, a resume button above it.
            if (subscribed) {
                var manage = actionButton("Manage subscription", this::openPortal);
                // The subscription page opens outside the app: the marker says it will leave.
                manage.setIcon(Icons.of(Icons.Glyph.EXTERNAL));
                // The resume button asks for confirmation of price and date in resumeRenewal
                // before any request.
                if (e.canResume) {
                    var resume = actionButton("Turn automatic renewal back on", () -> resumeRenewal(e));
                    styleAccent(resume);
                    account.add(left(row(resume)));
                    account.add(Box.createVerticalStrut(8));
                }
                account.add(left(row(manage, moveOut)));
                account.add(Box.createVerticalStrut(6));
                account.add(wrapped("Manage subscription opens your subscription page in the browser, "
                        + "where you can see your renewal date and payments, or turn off automatic "
                        + "renewal. After turning it off, !Locker Pro stays active until the end of "
                        + "the period you paid for.", true));
            } else {
                account.add(left(row(moveOut)));
            }
            return;
        }
        // A running trial gets a countdown card; any other non-Pro state gets stateCard. Both then
        // show the buy card and key entry.
        if (e.isTrial() && e.allowsUse(now)) {
            var left = Duration.between(now, e.until);
            account.add(card(OK, "Free trial: " + remaining(left) + " left",
                    "Your trial ends on " + DATE_TIME.format(e.until) + ". Buy !Locker Pro to keep adding "
                            + "and editing records. After the trial your records stay readable.", null));
        } else {
            account.add(stateCard(e));
        }
        account.add(Box.createVerticalStrut(12));
        account.add(buyCard(e));
        account.add(Box.createVerticalStrut(10));
        account.add(keyRow());
    }

    private JComponent stateCard(Entitlement e) {
        // A null reason maps to "", so it lands in the default case. For license_in_use, the
        // button calls activate with a null key, which skips the blank-key check and asks for the
        // move straight away.
        return switch (e.reason == null ? "" : e.reason) {
            case "trial_expired" -> card(WARN, "Your free trial has ended",
                    "Thanks for trying !Locker! Your records stay safe and readable. Buy !Locker Pro to add "
                            + "and edit records again.", null);
            case "license_expired" -> card(WARN, "Your license has ended",
                    "Your records stay safe and readable. Buy !Locker Pro to add and edit records again.", null);
            case "license_suspended" -> card(WARN, "Your license is suspended",
                    "!Locker Pro is paused for your account. Contact support@vendor.example to have it resumed. "
                            + "Your records stay readable.", null);
            case "license_revoked" -> card(BAD, "Your license was deactivated",
                    "The payment for it was refunded or disputed. Buy !Locker Pro to continue, or contact support.", null);
            case "license_in_use" -> vertical(
                    card(WARN, "Your license is in use on another computer",
                            "!Locker Pro is active on " + (e.inUseOn != null ? e.inUseOn : "another computer")
                                    + ". A license works on one computer at a time.", null),
                    Box.createVerticalStrut(10),
                    left(actionButton("Move my license to this computer",
                            () -> activate(null, true))));
            // The trial wording uses trialLength, so 168 hours reads "7-day" and 36 reads
            // "36-hour".
            default -> card(null, "Unlock !Locker Pro",
                    (e.trialAvailable
                            ? "Start your free " + trialLength(e.trialHours) + " trial to add and edit records, or buy !Locker Pro."
                            : "Buy !Locker Pro to add and edit records."), null);
        };
    }

    /** The plan offered to a user with no usable license, with the renewal terms the plan
     *  declares shown verbatim from the catalogue. */
    private JComponent buyCard(Entitlement entitlement) {
        // The static cache is read once into a local. There are three outcomes: failed with a
        // retry button, still loading, or the priced plan card.
        var c = new RoundedPanel();
        c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
        c.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));

        var catalog = catalogCache;
        if (catalog == null && catalogFailed) {
            c.add(left(label("The prices could not be loaded. Check your internet connection.")));
            c.add(Box.createVerticalStrut(10));
            c.add(left(row(actionButton("Try again", this::loadCatalog))));
            return left(c);
        }
        if (catalog == null) {
            c.add(left(label("Loading prices…")));
            return left(c);
        }
        var product = (JSONObject) catalog.get("product");
        // Only the first plan gets a name, price, terms and buy button; the whole list is used
        // only for the paid-once check below.
        var plans = (JSONArray) catalog.get("plans");
        // Only the first plan is listed.
        var plan = plans != null && !plans.isEmpty() ? (JSONObject) plans.get(0) : null;

        // String.valueOf turns a missing name into the text "null" rather than failing.
        var name = new JLabel(String.valueOf(product.get("name")));
        name.putClientProperty(FlatClientProperties.STYLE_CLASS, "h3");
        c.add(left(name));
        if (plan != null) {
            var price = new JLabel(String.valueOf(plan.get("price_label")));
            price.putClientProperty(FlatClientProperties.STYLE, "font: bold +10");
            c.add(left(price));
        }
        c.add(Box.createVerticalStrut(8));
        // Features are listed only when the value is a JSON array; a missing or differently typed
        // value shows no list.
        if (product.get("features") instanceof JSONArray features) {
            for (var feature : features) {
                c.add(left(new JLabel("✓  " + feature)));
                c.add(Box.createVerticalStrut(2));
            }
        }

        if (plan != null) {
            c.add(Box.createVerticalStrut(10));
            var terms = wrapped(String.valueOf(plan.get("renewal_terms")), false);
            terms.putClientProperty(FlatClientProperties.STYLE, "font: bold");
            // An amber box, with fill alpha 40 and outline alpha 140, sets the renewal terms apart
            // from the rest of the card.
            var box = new RoundedPanel(new Color(0xF5, 0x9E, 0x0B, 40), new Color(0xF5, 0x9E, 0x0B, 140));
            box.setLayout(new BorderLayout());
            box.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            box.add(terms);
            c.add(left(box));
            c.add(Box.createVerticalStrut(12));

            // The plan id is taken as text so that buy can compare it with the entitlement's
            // renewPlan.
            var planId = String.valueOf(plan.get("id"));
            // The browser step leaves the app: the marker says so on the button itself.
            var buy = actionButton("Buy " + product.get("name"), () -> buy(planId));
            styleAccent(buy);
            buy.setIcon(Icons.of(Icons.Glyph.EXTERNAL, AppInfo.INK));
            buy.setHorizontalTextPosition(SwingConstants.LEFT);
            // The free-trial button appears beside Buy only while the entitlement says a trial is
            // available.
            c.add(left(entitlement.trialAvailable
                    ? row(buy, actionButton("Start free " + trialLength(entitlement.trialHours)
                    + " trial", this::startTrial))
                    : row(buy)));
            c.add(Box.createVerticalStrut(8));
            // When some listed plan is paid once, checkout offers the choice between renewal
            // and paying once.
            var anyPaidOnce = false;
            // True only when some plan is a JSON object whose auto_renew is exactly Boolean.FALSE.
            // For example, with auto_renew values [true, false] it is true, while a missing key
            // counts as false.
            for (var p : plans)
                anyPaidOnce |= p instanceof JSONObject po && Boolean.FALSE.equals(po.get("auto_renew"));
            c.add(wrapped("Checkout opens in your browser. " + (anyPaidOnce
                            ? "There you choose automatic yearly renewal or paying once for one year, and agree to "
                            + "the terms "
                            : "You agree to the renewal terms there ")
                            + "before paying; payment is handled securely by Razorpay in India "
                            + "or PayPal elsewhere, and !Locker never sees your card details.", true));
        }
        return left(c);
    }

    /** Activation with a license key, hidden behind a link until asked for. */
    private JComponent keyRow() {
        // Rebuilt on every account rebuild, so a half-typed key is lost whenever the view
        // fingerprint changes.
        var key = new JTextField(22);
        key.putClientProperty(FlatClientProperties.PLACEHOLDER_TEXT, "LK-XXXXX-XXXXX-XXXXX-XXXXX");
        // Both the button and Enter activate the typed key; activate refuses blank text before any
        // request.
        var activate = actionButton("Activate", () -> activate(key.getText(), false));
        key.addActionListener(e -> activate(key.getText(), false));
        var p = row(key, activate);
        p.setVisible(false);
        var toggle = linkButton("I already have a license key");
        toggle.addActionListener(e -> {
            toggle.setVisible(false);
            p.setVisible(true);
            key.requestFocusInWindow();
            pack();
        });
        return vertical(left(toggle), left(p));
    }

    // ----- actions -----

    private void sendCode() {
        // The address is checked locally before the busy state starts, so an invalid entry never
        // reaches the server.
        var address = email.getText().trim();
        if (!isEmail(address)) {
            say("Please enter a valid e-mail address.", BAD);
            return;
        }
        run("Sending a sign-in code…", () -> {
            license.startSignIn(address);
            return null;
        }, done -> {
            // Remember the request so reopening the dialog goes straight to the code entry.
            pendingEmail = address;
            // 600 seconds matches the 10 minutes in the message. It is set only after the send
            // succeeded, so a failed send never leads to the code entry on reopening.
            pendingUntil = Instant.now().plusSeconds(600);
            showCodeEntry(address,
                    "We sent a 6-digit code to " + address + ". It is valid for 10 minutes.");
        });
    }

    /** First confirmation step of the key path: e-mail the code, then reveal the entry. */
    private void requestKeyCode() {
        // The e-mail field is re-enabled on a bad address because an earlier confirmation step may
        // have locked it.
        var address = email.getText().trim();
        var key = signInKey.getText().trim();
        if (!isEmail(address)) {
            say("Enter the e-mail address the license was issued to.", BAD);
            email.setEnabled(true);
            email.requestFocusInWindow();
            return;
        }
        if (key.isEmpty()) {
            say("Enter your license key.", BAD);
            signInKey.requestFocusInWindow();
            return;
        }
        run("Sending a confirmation code…", () -> {
            license.startKeyActivation(address, key);
            return null;
        }, done -> {
            // Locking both fields keeps the address and key that activateWithKey reads the same as
            // those the code was sent for.
            email.setEnabled(false);
            signInKey.setEnabled(false);
            keyActivate.setVisible(false);
            keyCodeSentTo.setText("To confirm the license is yours, we sent a 6-digit code to "
                    + address + ". It is valid for 10 minutes.");
            keyCode.setText("");
            keyCodeRow.setVisible(true);
            keyCode.requestFocusInWindow();
            pack();
        });
    }

    /** Second confirmation step of the key path: the six-digit code, sent together with the key
     *  and the e-mail address. */
    private void activateWithKey(String rawCode, boolean move) {
        // Non-digits are removed, so "123 456" becomes "123456", while "12-34-5" leaves 5 digits
        // and is refused. A null input becomes "".
        var confirmation = rawCode == null ? "" : rawCode.replaceAll("\\D", "");
        if (confirmation.length() != 6) {
            say("Enter the 6-digit code from the e-mail.", BAD);
            keyCode.requestFocusInWindow();
            return;
        }
        // The fields are re-read here; they stay locked from requestKeyCode until the user chooses
        // to change them.
        var address = email.getText().trim();
        var key = signInKey.getText().trim();
        run(move ? "Moving your license to this computer…" : "Activating…", () -> {
            license.activateWithKey(address, key, confirmation, move);
            return null;
        }, done -> {
            // A finished activation ends any pending code, so a later dialog opens at the normal
            // e-mail field.
            pendingEmail = null;
            pendingUntil = null;
            signInKey.setText("");
            keyCode.setText("");
            // When the result is not Pro, the text is null and the status line is cleared instead.
            say(license.entitlement() != null && license.entitlement().isPro()
                    ? "!Locker Pro is active on this computer." : null, OK);
        }, err -> {
            // Returning true stops run from also printing the error. run clears working before
            // calling this handler, so the retry with move set to true and the same cleaned code
            // is not dropped.
            if ("license_in_use".equals(err.getCode())) {
                var go = JOptionPane.showConfirmDialog(prompts(), err.getMessage() + "\n\n"
                        + "Move it to this computer? !Locker Pro stops on the other computer "
                        + "(its records stay readable there).", "License in use",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (go == JOptionPane.OK_OPTION) activateWithKey(confirmation, true);
                return true;
            }
            return false;
        });
    }

    /**
     * Separators typed or pasted into the code are ignored; only exactly six digits are sent.
     */
    private void verifyCode() {
        var confirmation = code.getText().replaceAll("\\D", "");
        if (confirmation.length() != 6) {
            say("Enter the 6-digit code from the e-mail.", BAD);
            return;
        }
        run("Signing in…", () -> {
            // The e-mail field is locked during code entry, so it still holds the address the code
            // was requested for.
            license.finishSignIn(email.getText(), confirmation);
            return null;
        }, done -> {
            pendingEmail = null;
            pendingUntil = null;
            // After success the sign-in form is reset; the page switch itself comes from
            // showState.
            codeRow.setVisible(false);
            sendCode.setVisible(true);
            haveCode.setVisible(true);
            email.setEnabled(true);
            say(null, null);
        });
    }

    /**
     * The guard drops overlapping calls. The result is stored in the static cache, shared with
     * later dialogs, and showState redraws because viewKey includes the catalogue state.
     */
    private void loadCatalog() {
        if (catalogLoading) return;
        catalogLoading = true;
        catalogFailed = false;
        new javax.swing.SwingWorker<JSONObject, Void>() {
            @Override
            protected JSONObject doInBackground() throws Exception {
                return license.catalog();
            }

            @Override
            protected void done() {
                catalogLoading = false;
                try {
                    // get wraps any failure in an exception; every kind marks the fetch failed and
                    // leaves the cache null.
                    catalogCache = get();
                } catch (Exception ex) {
                    catalogFailed = true;
                }
                showState();
            }
        }.execute();
    }

    /**
     * The success message is shown only after the trial request returns without error.
     */
    private void startTrial() {
        run("Starting your free trial…", () -> {
            license.startTrial();
            return null;
        }, done -> say("Your 7-day free trial has started. Enjoy !Locker Pro!", OK));
    }

    /**
     * The entitlement is captured before checkout, so its end date and renewPlan act as the
     * baseline that showState compares against.
     */
    private void buy(String planId) {
        // Extending (adding the year) vs turning renewal ON: only the first changes the end date.
        var before = license.entitlement();
        run("Opening the secure checkout…", () -> license.checkoutUrl(planId), url -> {
            // The completion flags and the poll are set only once the browser actually opened;
            // otherwise browse has already shown the link.
            if (browse(url)) {
                // Renewal mode applies only to a Pro entitlement buying its own renewPlan. Another
                // Pro purchase records the old end date; a non-Pro purchase leaves both unset, so
                // isPro alone completes it.
                turningRenewalOn = before != null && before.isPro() && planId != null && planId.equals(before.renewPlan);
                extendingFrom = before != null && before.isPro() && !turningRenewalOn ? before.until : null;
                say("Complete the purchase in your browser. This window updates as soon as "
                        + "the payment is confirmed.", null);
                watchForPurchase();
            }
        });
    }

    /** Poll quietly while the purchase completes in the browser; stop on entitlement, timeout or close. */
    private void watchForPurchase() {
        // Any earlier poll is stopped first, so at most one timer calls refresh.
        if (purchaseWatch != null) purchaseWatch.stop();
        var giveUp = System.currentTimeMillis() + Duration.ofMinutes(30).toMillis();
        // The timer ticks every 5000 ms for at most 30 minutes, about 360 ticks. Each tick asks
        // for a background refresh, whose answer reaches showState through the listener.
        purchaseWatch = new javax.swing.Timer(5000, tick -> {
            // After the deadline the timer stops itself; the purchaseWatch field keeps the stopped
            // timer.
            if (System.currentTimeMillis() > giveUp) {
                ((javax.swing.Timer) tick.getSource()).stop();
                return;
            }
            license.refreshInBackground();
        });
        purchaseWatch.start();
    }

    /**
     * A null key means moving the existing activation without typing a key, as the stateCard
     * button does. Only blank, non-null text is refused.
     */
    private void activate(String key, boolean move) {
        if (key != null && key.isBlank()) {
            say("Enter your license key.", BAD);
            return;
        }
        run(move ? "Moving your license to this computer…" : "Activating…", () -> {
            license.activate(key, move);
            return null;
        }, done -> say(license.entitlement() != null && license.entitlement().isPro()
                ? "!Locker Pro is active on this computer." : null, OK), err -> {
            // In use elsewhere: offer to move the activation here.
            if ("license_in_use".equals(err.getCode())) {
                var go = JOptionPane.showConfirmDialog(prompts(), err.getMessage() + "\n\n"
                                + "Move it to this computer? !Locker Pro stops on the other computer "
                                + "(its records stay readable there).", "License in use",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                // On OK the same key is retried with move set to true; run has already cleared
                // working, so the call is accepted.
                if (go == JOptionPane.OK_OPTION) activate(key, true);
                return true;
            }
            return false;
        });
    }

    /** Turn automatic renewal back on after the user confirms the price and date. */
    private void resumeRenewal(Entitlement e) {
        // A missing or blank renewal price is replaced by a generic phrase in the confirmation
        // text.
        var price = e.renewalPrice != null && !e.renewalPrice.isBlank() ? e.renewalPrice : "the current price";
        var go = JOptionPane.showConfirmDialog(prompts(),
                "Your subscription will renew automatically on " + DATE.format(e.until) + " for "
                        + price + ",\nand every year after that until you cancel.\n\nTurn automatic renewal back on?",
                "Automatic renewal", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Nothing is sent unless the user chose OK.
        if (go != JOptionPane.OK_OPTION) return;
        run("Turning automatic renewal back on…", () -> {
            license.resumeRenewal();
            return null;
        }, done -> say("Automatic renewal is back on. We sent you a confirmation e-mail.", OK));
    }

    /**
     * The portal link is fetched through run and opened only if it passes browse's scheme check.
     */
    private void openPortal() {
        run("Opening your subscription page…", license::portalUrl, url -> {
            if (browse(url)) say("Your subscription page opened in your browser. Changes show here "
                    + "within a few minutes.", null);
        });
    }

    /**
     * Confirmation comes first because the release deactivates this computer.
     */
    private void releaseComputer() {
        var go = JOptionPane.showConfirmDialog(prompts(),
                "Deactivate !Locker Pro on this computer and sign out?\n\n"
                        + "Then sign in on the other computer with the same e-mail address "
                        + "(or enter your license key there).", "Use on another computer",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (go != JOptionPane.OK_OPTION) return;
        run("Deactivating…", () -> {
            license.release();
            return null;
        }, done -> say("!Locker Pro was deactivated on this computer. Your records stay readable here.", null));
    }

    /**
     * Clears the busy text when the refresh returns; the redraw itself comes through the listener.
     */
    private void checkAgain() {
        run("Checking your license…", () -> {
            license.refresh();
            return null;
        }, done -> say(null, null));
    }

    /** Blocking work for {@link #run}; it may fail with a {@link LicenseException}. */
    private interface Task<T> {
        T call() throws LicenseException;
    }

    /**
     * Without an error handler, every LicenseException goes to the status line.
     */
    private <T> void run(String busyText, Task<T> task, java.util.function.Consumer<T> onDone) {
        run(busyText, task, onDone, err -> false);
    }

    /** Run blocking work off the EDT with the "working" UI. A LicenseException not handled by
     *  {@code onError} is shown on the status line; anything else is logged. */
    private <T> void run(String busyText, Task<T> task, java.util.function.Consumer<T> onDone,
                         java.util.function.Predicate<LicenseException> onError) {
        // Callbacks run in done on the event thread. working and the busy strip are reset before
        // onDone or onError, so those callbacks may start another run. On success the busy text is
        // cleared only if one was shown.
        if (working) return;
        working = true;
        busy.setVisible(true);
        if (busyText != null) say(busyText, null);
        new javax.swing.SwingWorker<T, Void>() {
            @Override
            protected T doInBackground() throws Exception {
                return task.call();
            }

            @Override
            protected void done() {
                working = false;
                busy.setVisible(false);
                try {
                    var value = get();
                    if (busyText != null) say(null, null);
                    onDone.accept(value);
                } catch (java.util.concurrent.ExecutionException ex) {
                    // A LicenseException is offered to onError first, and its message is shown
                    // only if onError returns false. Any other failure is logged and replaced by a
                    // generic message.
                    if (ex.getCause() instanceof LicenseException le) {
                        if (!onError.test(le)) say(le.getMessage(), BAD);
                    } else {
                        Utils.log.error(ex.getCause());
                        say("Something went wrong. Please try again.", BAD);
                    }
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag; no message is shown in that case.
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    /** Open an http(s) link in the system browser; any other scheme is refused. */
    private boolean browse(String link) {
        // Only http and https are opened. A malformed link, another scheme, or a desktop that
        // cannot browse all land in the catch, which shows the link for manual use and returns
        // false.
        try {
            var uri = java.net.URI.create(link);
            var scheme = uri.getScheme();
            if (!"https".equals(scheme) && !"http".equals(scheme)) throw new IllegalArgumentException("unexpected link");
            java.awt.Desktop.getDesktop().browse(uri);
            return true;
        } catch (Exception e) {
            say("Could not open your browser. Open this address manually: " + link, BAD);
            return false;
        }
    }

    /**
     * Null text empties the line. A null colour leaves the foreground unset, so Swing uses the
     * parent's colour. Packing happens only while showing, because a wrapped message can change
     * the height.
     */
    private void say(String text, Color color) {
        message.setText(text == null ? "" : text);
        message.setForeground(color);
        // The message's line count changes; keep the dialog the right height.
        if (isShowing()) pack();
    }

    // ----- formatting helpers -----

    /** "2 days 4 h" / "3 h 20 min" / "25 min" — never less than 1 min. */
    static String remaining(Duration d) {
        // Only the two largest units are shown. For example, 2 days 4 h 30 min gives "2 days 4 h",
        // exactly 1 day gives "1 day", and 30 seconds gives "1 min"; zero or negative minutes are
        // raised to 1.
        var days = d.toDays();
        var hours = d.toHoursPart();
        var minutes = d.toMinutesPart();
        if (days > 0) return days + (days == 1 ? " day" : " days") + (hours > 0 ? " " + hours + " h" : "");
        if (hours > 0) return hours + " h " + minutes + " min";
        return Math.max(1, minutes) + " min";
    }

    /** "7-day" for whole days, else e.g. "36-hour". */
    static String trialLength(int hours) {
        // Whole days print as days, so 168 gives "7-day", 36 gives "36-hour", and 0 gives "0-day".
        return hours % 24 == 0 ? (hours / 24) + "-day" : hours + "-hour";
    }

    // ----- widget factories -----

    /** A rounded, softly filled card with a coloured accent bar; {@code accent == null} = neutral. */
    private static JComponent card(Color accent, String title, String body, String footer) {
        // The card uses BorderLayout with a 12 px gap. An optional 4 px accent bar goes on the
        // left and the title, body and optional small footer are stacked in the centre.
        var c = new RoundedPanel();
        c.setLayout(new BorderLayout(12, 0));
        c.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));

        if (accent != null) {
            // The bar is non-opaque and paints its own rounded fill over its full size, so the
            // panel behind shows at the corners.
            var bar = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) {
                    var g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(accent);
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), 4, 4);
                    g2.dispose();
                }
            };
            bar.setOpaque(false);
            bar.setPreferredSize(new Dimension(4, 10));
            c.add(bar, BorderLayout.WEST);
        }

        var t = new JLabel(title);
        t.putClientProperty(FlatClientProperties.STYLE_CLASS, "h4");
        var text = vertical(left(t), Box.createVerticalStrut(3), wrapped(body, false));
        if (footer != null) {
            text.add(Box.createVerticalStrut(3));
            text.add(wrapped(footer, true));
        }
        c.add(text, BorderLayout.CENTER);
        return left(c);
    }

    /** A rounded panel painted with the given fill and outline, or theme-based defaults. */
    static class RoundedPanel extends JPanel {
        /**
         * Null fill or line means the theme-based default is chosen at paint time.
         */
        private final Color fill;
        private final Color line;

        RoundedPanel() {
            this(null, null);
        }

        RoundedPanel(Color fill, Color line) {
            this.fill = fill;
            this.line = line;
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The fill is the explicit colour, or in a dark theme a brighter panel background, or
            // a fixed light tone. Drawing to width minus 1 keeps the outline inside the bounds.
            // The panel is non-opaque, so super does not paint over the shape.
            var g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            var panel = UIManager.getColor("Panel.background");
            var dark = FlatLaf.isLafDark();
            g2.setColor(fill != null ? fill : dark ? panel.brighter() : new Color(0xFAF8F1));
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 18, 18);
            g2.setColor(line != null ? line : UIManager.getColor("Component.borderColor"));
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 18, 18);
            g2.dispose();
            super.paintComponent(g);
        }

        @Override
        public Dimension getMaximumSize() {
            // In a BoxLayout column the panel may stretch sideways but never grows past its
            // preferred height.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }

    /** Left-aligned wrapping text, small and muted when asked. */
    private static WrapText wrapped(String text, boolean small) {
        // Small text is also muted. The result is left-aligned for BoxLayout columns.
        var c = new WrapText(text);
        if (small) c.small().muted();
        return left(c);
    }

    /** A plain label. */
    private static JLabel label(String text) {
        return new JLabel(text);
    }

    /** A button that runs {@code onClick}. */
    private static JButton actionButton(String text, Runnable onClick) {
        // Wraps the Runnable so callers can pass method references without the event.
        var b = new JButton(text);
        b.addActionListener(e -> onClick.run());
        return b;
    }

    /** Borderless, link-style button. */
    private static JButton linkButton(String text) {
        // Borderless with the accent colour and a hand cursor, so it reads as a link; small
        // vertical margins keep rows tight.
        var b = new JButton(text);
        b.putClientProperty(FlatClientProperties.BUTTON_TYPE, "borderless");
        b.putClientProperty(FlatClientProperties.STYLE,
                "foreground: $Component.accentColor; margin: 2,0,2,0");
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /** Primary call-to-action: accent fill, dark ink, pill. */
    private static void styleAccent(JButton b) {
        // Clearing the button type undoes a borderless setting, and the style string replaces any
        // earlier STYLE entirely.
        b.putClientProperty(FlatClientProperties.BUTTON_TYPE, null);
        b.putClientProperty(FlatClientProperties.STYLE,
                "background: $Component.accentColor; foreground: #0B0C1A; "
                        + "hoverBackground: darken($Component.accentColor,6%); "
                        + "pressedBackground: darken($Component.accentColor,12%); "
                        + "borderWidth: 0; focusWidth: 0; font: bold; arc: 999; margin: 7,18,7,18");
    }

    /** A transparent, left-aligned row of components, 8 px apart. */
    private static JPanel row(JComponent... items) {
        // FlowLayout gaps are zero, and an 8 px strut goes between neighbours only, never before
        // the first item.
        var p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        p.setOpaque(false);
        for (int i = 0; i < items.length; i++) {
            if (i > 0) p.add(Box.createHorizontalStrut(8));
            p.add(items[i]);
        }
        return p;
    }

    /** A transparent column; Swing components in it are left-aligned. */
    private static JPanel vertical(Component... items) {
        var p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        // Swing components are left-aligned before adding; other AWT components are added
        // unchanged.
        for (var item : items) p.add(item instanceof JComponent jc ? left(jc) : item);
        return p;
    }

    /** Left-align {@code c} in a BoxLayout column. */
    private static <T extends JComponent> T left(T c) {
        // Sets the alignment in place and returns the same component, so calls can be nested
        // inside add.
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        return c;
    }

}
