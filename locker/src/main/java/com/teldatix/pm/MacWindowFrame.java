/*
 * Builds the window-control buttons for a frame's title bar and wires up dragging and edge
 * resizing for that frame. `controls` creates the minimize, optional maximize and close buttons.
 * `install` attaches one shared `WindowDrag` to the given components and, for resizable frames,
 * registers a toolkit-wide `ResizeHandler`. Maximized state and the bounds to restore live as
 * client properties on the frame's root pane. `toggleMaximize` writes them, and both the drag and
 * resize handlers read them so they do nothing while the frame is maximized.
 */
package com.teldatix.pm;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

final class MacWindowFrame {
	/**
	 * Width of the resize band on each side. Left and top test `< EDGE` and right and bottom test
	 * `<= EDGE`, so each band covers 8 pixels inside the frame.
	 */
	private static final int EDGE = 8;
	private static final int CONTROL_WIDTH = 46;
	/**
	 * The strip is 46*3 = 138 pixels wide with a maximize button and 92 without, and every button
	 * is 46 by 48.
	 */
	private static final int TITLE_BAR_HEIGHT = 48;
	/**
	 * Root-pane client property keys. They are shared by `toggleMaximize`, `WindowDrag` and
	 * `ResizeHandler`, so the maximized state is kept here rather than in the frame's extended
	 * state.
	 */
	private static final String MAXIMIZED = "locker.macWindowMaximized";
	private static final String RESTORE_BOUNDS = "locker.macWindowRestoreBounds";

	private MacWindowFrame() {
	}

	static JPanel controls(JFrame frame, Runnable close, boolean resizable) {
		// The foreground is taken from the root pane's title-bar property if that is a `Color`,
		// else from the look-and-feel label color, else from `NIGHT_TEXT` when both are absent.
		Color foreground = frame.getRootPane().getClientProperty("JRootPane.titleBarForeground") instanceof Color color
				? color
				: UIManager.getColor("Label.foreground");
		if (foreground == null)
			foreground = Palette.NIGHT_TEXT;
		JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		controls.setOpaque(false);
		controls.setPreferredSize(new Dimension(CONTROL_WIDTH * (resizable ? 3 : 2), TITLE_BAR_HEIGHT));
		// Pinning minimum and maximum to the preferred size keeps the surrounding layout from
		// stretching or squeezing the button strip.
		controls.setMinimumSize(controls.getPreferredSize());
		controls.setMaximumSize(controls.getPreferredSize());
		JButton minimize = button(WindowIcon.MINIMIZE, "Minimize", foreground);
		minimize.addActionListener(event -> frame.setState(Frame.ICONIFIED));
		controls.add(minimize);
		if (resizable) {
			JButton maximize = button(WindowIcon.MAXIMIZE, "Maximize", foreground);
			// The button itself is passed along so `toggleMaximize` can swap its icon and tooltip
			// between maximize and restore.
			maximize.addActionListener(event -> toggleMaximize(frame, maximize));
			controls.add(maximize);
		}
		JButton closeButton = button(WindowIcon.CLOSE, "Close", foreground);
		// Replaces the style set by `button()` with one that adds hover and pressed colors.
		// Masking with `0xffffff` drops the alpha byte so `%06X` prints six digits; for example,
		// `NIGHT_TEXT` gives `ECE9F5`.
		closeButton.putClientProperty("FlatLaf.style",
				("arc: 0; margin: 0, 0, 0, 0; borderWidth: 0; focusWidth: 0; foreground: #%06X; "
						+ "toolbar.hoverBackground: #E5484D; toolbar.hoverForeground: #FFFFFF; "
						+ "toolbar.pressedBackground: #C53030; toolbar.pressedForeground: #FFFFFF")
						.formatted(foreground.getRGB() & 0xffffff));
		// Closing is left to the caller's runnable; this button does not dispose the frame itself.
		closeButton.addActionListener(event -> close.run());
		controls.add(closeButton);
		return controls;
	}

	static void install(JFrame frame, boolean resizable, Component... draggable) {
		WindowDrag drag = new WindowDrag(frame);
		for (Component component : draggable)
			addDragListeners(component, drag);
		// Non-resizable frames get dragging only, with no global listener registered.
		if (!resizable)
			return;
		ResizeHandler resize = new ResizeHandler(frame);
		// The listener sees mouse events from every window in the application, so `ResizeHandler`
		// filters by frame. It is removed only when `windowClosed` fires, which happens after the
		// frame is disposed.
		Toolkit.getDefaultToolkit().addAWTEventListener(resize,
				AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent event) {
				Toolkit.getDefaultToolkit().removeAWTEventListener(resize);
			}
		});
	}

	private static void addDragListeners(Component component, WindowDrag drag) {
		// Buttons and text components, together with their subtrees, are skipped so clicks and
		// text selection are not turned into window drags. The recursion only reaches children
		// present at the time of the call.
		if (component instanceof JButton || component instanceof JTextComponent)
			return;
		component.addMouseListener(drag);
		component.addMouseMotionListener(drag);
		if (component instanceof Container container)
			for (Component child : container.getComponents())
				addDragListeners(child, drag);
	}

	private static void toggleMaximize(JFrame frame, JButton button) {
		// When already maximized, restores the saved bounds if any were stored, clears the flag
		// and resets the button to its maximize form.
		if (Boolean.TRUE.equals(frame.getRootPane().getClientProperty(MAXIMIZED))) {
			if (frame.getRootPane().getClientProperty(RESTORE_BOUNDS) instanceof Rectangle bounds)
				frame.setBounds(bounds);
			frame.getRootPane().putClientProperty(MAXIMIZED, false);
			button.setIcon(WindowIcon.MAXIMIZE);
			button.setToolTipText("Maximize");
			return;
		}
		// Saves the current bounds before maximizing so the next toggle can return to them.
		frame.getRootPane().putClientProperty(RESTORE_BOUNDS, frame.getBounds());
		Rectangle screen = frame.getGraphicsConfiguration().getBounds();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(frame.getGraphicsConfiguration());
		// Fills the screen minus its insets. For example, a 1920x1080 screen at 0,0 with a
		// 40-pixel bottom inset gives bounds 0,0,1920,1040.
		frame.setBounds(screen.x + insets.left, screen.y + insets.top,
				screen.width - insets.left - insets.right, screen.height - insets.top - insets.bottom);
		frame.getRootPane().putClientProperty(MAXIMIZED, true);
		button.setIcon(WindowIcon.RESTORE);
		button.setToolTipText("Restore");
	}

	private static JButton button(Icon icon, String tip, Color foreground) {
		JButton button = new JButton(icon);
		button.putClientProperty("JButton.buttonType", "toolBarButton");
		// A light foreground gets a white hover tint and a dark one gets black. The tint color has
		// two alpha digits appended, one value for hover and one for pressed.
		String hover = isLight(foreground) ? "#FFFFFF" : "#000000";
		button.putClientProperty("FlatLaf.style", "arc: 0; margin: 0, 0, 0, 0; borderWidth: 0; focusWidth: 0; foreground: #%06X; toolbar.hoverBackground: %s1F; toolbar.pressedBackground: %s33".formatted(foreground.getRGB() & 0xffffff, hover, hover));
		button.setPreferredSize(new Dimension(CONTROL_WIDTH, TITLE_BAR_HEIGHT));
		button.setMinimumSize(button.getPreferredSize());
		button.setMaximumSize(button.getPreferredSize());
		// `WindowIcon` paints with the component's foreground, so this color also sets the glyph
		// color.
		button.setForeground(foreground);
		button.setToolTipText(tip);
		return button;
	}

	private static boolean isLight(Color color) {
		// Weighted brightness: the weights sum to 1000, so 128000 is a level of 128 on the 0–255
		// scale. `NIGHT_TEXT` gives 70564+136771+27930 = 235265, which counts as light.
		return color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114 > 128000;
	}

	/**
	 * A press records the pointer and frame positions, each drag moves the frame by the pointer's
	 * offset, and a release clears both points. Null points mean no drag is in progress.
	 */
	private static final class WindowDrag extends MouseAdapter {
		private final JFrame frame;
		private Point origin;
		private Point frameOrigin;

		WindowDrag(JFrame frame) {
			this.frame = frame;
		}

		@Override
		public void mousePressed(MouseEvent event) {
			// Presses with other buttons, or while the frame is maximized, leave the points null,
			// so the drags that follow are ignored.
			if (!SwingUtilities.isLeftMouseButton(event) || Boolean.TRUE.equals(frame.getRootPane().getClientProperty(MAXIMIZED)))
				return;
			origin = event.getLocationOnScreen();
			frameOrigin = frame.getLocation();
		}

		@Override
		public void mouseDragged(MouseEvent event) {
			if (origin == null || frameOrigin == null)
				return;
			Point current = event.getLocationOnScreen();
			// For example, with the frame at (100,50), a press at (300,70) and the pointer now at
			// (340,90), the frame moves to (140,70).
			frame.setLocation(frameOrigin.x + current.x - origin.x, frameOrigin.y + current.y - origin.y);
		}

		@Override
		public void mouseReleased(MouseEvent event) {
			origin = null;
			frameOrigin = null;
		}
	}

	/**
	 * A non-null `startBounds` marks a resize in progress. `edges` holds the bit set of sides
	 * being dragged, taken at the press.
	 */
	private static final class ResizeHandler implements AWTEventListener {
		private final JFrame frame;
		private Rectangle startBounds;
		private Point startPoint;
		private int edges;

		ResizeHandler(JFrame frame) {
			this.frame = frame;
		}

		@Override
		public void eventDispatched(AWTEvent event) {
			// Only mouse events whose source component belongs to this frame are handled.
			if (!(event instanceof MouseEvent mouse) || !(mouse.getSource() instanceof Component source)
					|| SwingUtilities.getWindowAncestor(source) != frame)
				return;
			Point screen;
			try {
				// `getLocationOnScreen` throws when the source is not showing, and such events are
				// dropped.
				screen = mouse.getLocationOnScreen();
			} catch (IllegalComponentStateException ex) {
				return;
			}
			if (mouse.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(mouse)) {
				int hit = hitEdges(screen);
				// A resize starts only for a left press inside an edge band while the frame is not
				// maximized. The press is then marked consumed.
				if (hit != 0 && !isMaximized()) {
					edges = hit;
					startPoint = screen;
					startBounds = frame.getBounds();
					mouse.consume();
				}
			} else if (mouse.getID() == MouseEvent.MOUSE_DRAGGED && startBounds != null) {
				resize(screen);
				mouse.consume();
			} else if (mouse.getID() == MouseEvent.MOUSE_RELEASED && startBounds != null) {
				startBounds = null;
				startPoint = null;
				edges = 0;
				mouse.consume();
			} else if (mouse.getID() == MouseEvent.MOUSE_MOVED) {
				// Cursor feedback runs on every move over the frame, so it resets to default once
				// the pointer leaves the edge band; it is the frame's cursor, so children with a
				// cursor of their own (text, hand) keep it.
				frame.setCursor(Cursor.getPredefinedCursor(cursorFor(hitEdges(screen))));
			}
		}

		private boolean isMaximized() {
			return Boolean.TRUE.equals(frame.getRootPane().getClientProperty(MAXIMIZED));
		}

		// Edge bits: 1 left, 2 right, 4 top, 8 bottom.
		private int hitEdges(Point screen) {
			// The left side is tested before the right and the top before the bottom, so at most
			// one horizontal and one vertical bit is set. For a frame at x=100 with width 400,
			// x=105 sets bit 1 and x=492 sets bit 2.
			Point windowLocation = frame.getLocationOnScreen();
			int hit = 0;
			if (screen.x - windowLocation.x < EDGE)
				hit |= 1;
			else if (windowLocation.x + frame.getWidth() - screen.x <= EDGE)
				hit |= 2;
			if (screen.y - windowLocation.y < EDGE)
				hit |= 4;
			else if (windowLocation.y + frame.getHeight() - screen.y <= EDGE)
				hit |= 8;
			return hit;
		}

		private void resize(Point screen) {
			int dx = screen.x - startPoint.x;
			int dy = screen.y - startPoint.y;
			int x = startBounds.x;
			int y = startBounds.y;
			int width = startBounds.width;
			int height = startBounds.height;
			// Moving a left or top edge shifts the origin and shrinks the size by the same delta,
			// so the opposite edge stays put; right and bottom edges only change the size.
			if ((edges & 1) != 0) {
				x += dx;
				width -= dx;
			}
			if ((edges & 2) != 0)
				width += dx;
			if ((edges & 4) != 0) {
				y += dy;
				height -= dy;
			}
			if ((edges & 8) != 0)
				height += dy;
			Dimension minimum = frame.getMinimumSize();
			// When clamping to the minimum width, a left-edge drag moves x back so the right edge
			// stays fixed. For example, x=100, width=300, dx=+150, minimum 200 gives x=250,
			// width=150, then x=200, width=200.
			if (width < minimum.width) {
				if ((edges & 1) != 0)
					x -= minimum.width - width;
				width = minimum.width;
			}
			if (height < minimum.height) {
				if ((edges & 4) != 0)
					y -= minimum.height - height;
				height = minimum.height;
			}
			frame.setBounds(x, y, width, height);
		}

		private int cursorFor(int edges) {
			// Corners combine bits: 5 (top-left) and 10 (bottom-right) share one diagonal cursor,
			// and 6 and 9 share the other. Zero gives the default cursor.
			return switch (edges) {
				case 1, 2 -> Cursor.E_RESIZE_CURSOR;
				case 4, 8 -> Cursor.N_RESIZE_CURSOR;
				case 5, 10 -> Cursor.NW_RESIZE_CURSOR;
				case 6, 9 -> Cursor.NE_RESIZE_CURSOR;
				default -> Cursor.DEFAULT_CURSOR;
			};
		}
	}

	/**
	 * 16x16 line glyphs drawn in the component's foreground color, or gray when the component is
	 * disabled. The `type` value 0–3 chooses the shape.
	 */
	private static final class WindowIcon implements Icon {
		static final WindowIcon MINIMIZE = new WindowIcon(0);
		static final WindowIcon MAXIMIZE = new WindowIcon(1);
		static final WindowIcon RESTORE = new WindowIcon(2);
		static final WindowIcon CLOSE = new WindowIcon(3);

		private final int type;

		WindowIcon(int type) {
			this.type = type;
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}

		@Override
		public void paintIcon(Component component, Graphics graphics, int x, int y) {
			// Works on a copy of the graphics so the translate, stroke and color do not leak to
			// the caller. The copy is released in `finally`.
			Graphics2D g = (Graphics2D) graphics.create();
			try {
				g.translate(x, y);
				g.setColor(component.isEnabled() ? component.getForeground() : Color.GRAY);
				g.setStroke(new BasicStroke(1.35f));
				switch (type) {
					case 0 -> g.draw(new Line2D.Double(3, 8, 13, 8));
					case 1 -> g.draw(new Rectangle2D.Double(3.5, 3.5, 9, 9));
					// The restore glyph is two overlapping squares offset by 3 pixels.
					case 2 -> {
						g.draw(new Rectangle2D.Double(5.5, 2.5, 8, 8));
						g.draw(new Rectangle2D.Double(2.5, 5.5, 8, 8));
					}
					case 3 -> {
						g.draw(new Line2D.Double(4, 4, 12, 12));
						g.draw(new Line2D.Double(12, 4, 4, 12));
					}
					default -> throw new IllegalStateException("Unknown window control icon");
				}
			} finally {
				g.dispose();
			}
		}
	}
}
