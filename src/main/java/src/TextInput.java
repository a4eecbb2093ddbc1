package src;

// Keypad text entry (player name, cheat codes): repeated presses of a digit key
// within a second cycle through its letters, as on a phone.
public final class TextInput {

	private static final String[] KEY_CHARS = { " 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

	public int mode = 1;	// 1 = no letter being cycled

	private StringBuffer text;
	private int lastKey;
	private int tap;
	private long now;
	private long lastTime;

	public TextInput(String initial) {
		setText(initial);
	}

	public String getText() {
		return text.toString();
	}

	public void setText(String value) {
		text = new StringBuffer(value);
		mode = 1;
	}

	public void setTimestamp(long time) {
		now = time;
		if (mode != 1 && now - lastTime > 1000) {
			mode = 1;
		}
	}

	public void append(int glyph) {
		if (glyph < '0' || glyph > '9') {
			return;
		}
		String chars = KEY_CHARS[glyph - '0'];
		if (mode != 1 && glyph == lastKey) {
			tap = (tap + 1) % chars.length();
			text.setCharAt(text.length() - 1, chars.charAt(tap));
		} else {
			tap = 0;
			text.append(chars.charAt(0));
		}
		lastKey = glyph;
		lastTime = now;
		mode = 0;
	}

	public void clear() {
		setText("");
	}

	public void deleteLast() {
		if (text.length() > 0) {
			text.setLength(text.length() - 1);
		}
		mode = 1;
	}
}
