package com.dalvefen.plugin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives modal dialogs from tests as a user would: shows them from another thread, finds their widgets and
 * presses their buttons on the event thread.
 */
public class DialogDriver {

	/**
	 * A cached pool gives each blocked call its own thread, so a second dialog can be started
	 * while the first is still open.
	 */
	private static final ExecutorService CALLER = Executors.newCachedThreadPool();

	/** Starts a call that blocks on a modal dialog. */
	public static <T> Future<T> start(Callable<T> call) {
		return CALLER.submit(call);
	}

	/** Waits until a dialog of the type is showing. */
	public static <D extends Window> D waitFor(Class<D> type) throws InterruptedException {
		// 200 polls of 50 ms give the dialog about 10 seconds to appear.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					return type.cast(window);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No " + type.getSimpleName() + " showed");
	}

	/** The components of a type inside a container, in layout order. */
	public static <C extends Component> List<C> find(Container container, Class<C> type) {
		List<C> found = new ArrayList<C>();
		// Depth first, with each component before its children: this is the order that test
		// indexes rely on.
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	/** Runs on the event thread and waits for it. */
	public static void onEDT(Runnable action) throws Exception {
		// invokeAndWait throws if called from the event thread itself.
		SwingUtilities.invokeAndWait(action);
	}

	/** Presses the button with the text, later on the event thread (it may block on a message). */
	public static void press(Container container, String text) {
		for (AbstractButton button : find(container, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				// invokeLater, because the click may open a modal message. invokeAndWait would
				// then hang the caller until that message closed.
				SwingUtilities.invokeLater(button::doClick);
				return;
			}
		}
		throw new AssertionError("No button " + text);
	}

	/** Waits for a message box, closes it and returns its text. */
	public static String takeMessage() throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				// Any showing JDialog that holds a JOptionPane counts, and the first pane's
				// message becomes the text, even when it is not a string.
				if (window instanceof JDialog && window.isShowing()) {
					List<JOptionPane> panes = find(((JDialog) window).getContentPane(), JOptionPane.class);
					if (!panes.isEmpty()) {
						String text = String.valueOf(panes.get(0).getMessage());
						// Disposing the message lets the blocked click on the event thread return.
						onEDT(window::dispose);
						return text;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No message showed");
	}
}
