package com.teldatix.pm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A page that is built like a dialog but shown inside its owner window: in
 * Home's detail column or Login's form area. A {@link Host} takes the page's
 * content inline; any other owner gets an ordinary dialog. Disposing the page
 * closes it either way.
 */
public class InlineDialog extends JDialog {

	/** A window that shows pages inline. */
	public interface Host {
		/**
		 * The page passes itself, so the host can take its content with inline and the button
		 * Enter should press with inlineDefaultButton.
		 */
		void showInline(String id, InlineDialog page);
	}

	/** The content while it is shown inline, else null. */
	private JComponent inlineContent;
	/** The page's default button, kept because it stops being the dialog's when the content leaves. */
	private JButton defaultButton;
	private Runnable onClose;

	public InlineDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}

	public InlineDialog(Window owner, String title, Dialog.ModalityType modality) {
		super(owner, title, modality);
	}

	/** Shows the page inline when {@code owner} is a {@link Host}, else as a dialog. */
	public void open(Window owner, String id) {
		// Only a Host shows the page inline. A null owner, or any other window, takes the dialog
		// branch.
		if (owner instanceof Host host) {
			host.showInline(id, this);
		} else {
			setLocationRelativeTo(owner);
			setVisible(true);
		}
	}

	/**
	 * Hands the page's content over to the host. {@code onClose} runs once,
	 * when the page is disposed.
	 */
	public JComponent inline(Runnable onClose) {
		this.onClose = onClose;
		// Read before the content pane is swapped out, while the root pane still holds the page's
		// default button.
		defaultButton = getRootPane().getDefaultButton();
		// The cast holds for any JComponent content pane, such as the JPanel root that LicenseUI
		// sets.
		inlineContent = (JComponent) getContentPane();
		// An empty pane takes the old one's place, so the content returned here has no parent left
		// in this dialog.
		setContentPane(new JPanel());
		return inlineContent;
	}

	/** The button Enter presses on the page once it is inline. */
	public JButton inlineDefaultButton() {
		return defaultButton;
	}

	/** The component to parent confirmations and messages on. */
	public Component prompts() {
		return inlineContent != null ? inlineContent : this;
	}

	@Override
	public void dispose() {
		Runnable close = onClose;
		// Cleared before super.dispose, so a second dispose, including one reached from inside the
		// callback, does not run it again.
		onClose = null;
		super.dispose();
		// Runs only after the dialog itself has been disposed.
		if (close != null) {
			close.run();
		}
	}

	/** Keeps {@code content} at the top of the space it is given, at its preferred height. */
	static JComponent topAligned(JComponent content) {
		JPanel holder = new JPanel(new BorderLayout());
		holder.add(content, BorderLayout.NORTH);
		return holder;
	}

	/** Inline, a new size is the host's business: the content is laid out again. */
	@Override
	public void pack() {
		if (inlineContent != null) {
			inlineContent.revalidate();
			inlineContent.repaint();
		} else {
			super.pack();
		}
	}

	@Override
	public void revalidate() {
		if (inlineContent != null) {
			inlineContent.revalidate();
		} else {
			super.revalidate();
		}
	}

	@Override
	public void repaint() {
		if (inlineContent != null) {
			inlineContent.repaint();
		} else {
			super.repaint();
		}
	}

	@Override
	public boolean isShowing() {
		// Inline, this follows the content wherever the host shows it, so callers that pack only
		// while showing keep working.
		return inlineContent != null ? inlineContent.isShowing() : super.isShowing();
	}
}
