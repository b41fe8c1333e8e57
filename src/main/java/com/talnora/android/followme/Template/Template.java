/*
 * Compiles a marked-up template once into a map of block bodies, then renders it through repeated
 * assign and parse calls that build up output per block path. The constructor splits the text at
 * markers into text pieces and Block placeholders. parse fills in the shared vars and splices in,
 * then removes, whatever each child has built up in parsed.
 */
package com.talnora.android.followme.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Block template the theme pages are built with.
 *
 * Blocks are marked with <!-- BEGIN: name --> ... <!-- END: name --> and nest; a block is named by
 * its path from the outer block, e.g. "main.content.section.item". Variables are written {NAME}.
 *
 * assign sets a variable (it keeps its value for every later parse until assigned again; null
 * renders as ""). parse(path) renders that block once with the current variables and appends the
 * result to the block's output; each sub-block is replaced by everything parsed into it since the
 * block was last parsed, and that sub-block output is then cleared. So children are parsed before
 * their parent, and a block parsed n times appears n times. A block never parsed renders as
 * nothing, a variable never assigned stays in the page as written ({NAME}), and parsing a block
 * the template does not have does nothing. out() returns the output of "main".
 */
public class Template {

	private static final Pattern MARKER = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*(\\w+)\\s*-->");
	private static final Pattern VARIABLE = Pattern.compile("\\{(\\w+)\\}");

	/** Each block's body: text pieces, and sub-block paths kept as Block objects. */
	private final Map<String, List<Object>> blocks = new HashMap<String, List<Object>>();
	private final Map<String, StringBuilder> parsed = new HashMap<String, StringBuilder>();
	private final Map<String, String> vars = new HashMap<String, String>();

	private static class Block {
		final String path;
		Block(String path) { this.path = path; }
	}

	public Template(String template) {
		List<String> open = new ArrayList<String>();
		List<Object> current = new ArrayList<Object>(); // text outside every block is dropped
		List<List<Object>> stack = new ArrayList<List<Object>>();
		Matcher m = MARKER.matcher(template);
		int pos = 0;
		// Example: "<!-- BEGIN: main -->a<!-- BEGIN: row -->{X}<!-- END: row --><!-- END: main
		// -->" gives main = ["a", Block(main.row), ""] and main.row = ["{X}"]; empty pieces
		// between adjacent markers render as nothing.
		while (m.find()) {
			current.add(template.substring(pos, m.start()));
			pos = m.end();
			if ("BEGIN".equalsIgnoreCase(m.group(1))) {
				open.add(m.group(2));
				String path = join(open);
				current.add(new Block(path));
				stack.add(current);
				current = new ArrayList<Object>();
				blocks.put(path, current);
			} else if (!open.isEmpty()) {
				// An END closes the innermost open block whatever name it carries, and an END with
				// nothing open is skipped.
				open.remove(open.size() - 1);
				current = stack.remove(stack.size() - 1);
			}
		}
		// The tail after the last marker goes to the current list, which is the dropped top-level
		// list once every block is closed.
		current.add(template.substring(pos));
	}

	private static String join(List<String> names) {
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			if (sb.length() > 0) sb.append('.');
			sb.append(name);
		}
		return sb.toString();
	}

	public void assign(String name, String value) {
		vars.put(name, value != null ? value : "");
	}

	public void parse(String blockPath) {
		List<Object> body = blocks.get(blockPath);
		if (body == null) {
			return;
		}
		StringBuilder text = new StringBuilder();
		for (Object piece : body) {
			if (piece instanceof Block) {
				// Removing the child's output, rather than only reading it, is what makes the next
				// parse of this block start that child afresh.
				StringBuilder child = parsed.remove(((Block) piece).path);
				if (child != null) text.append(child);
			} else {
				String chunk = (String) piece;
				Matcher m = VARIABLE.matcher(chunk);
				int pos = 0;
				while (m.find()) {
					String value = vars.get(m.group(1));
					// Values go into the result, not back into chunk, so a value containing {Y} is
					// never expanded itself.
					text.append(chunk, pos, m.start()).append(value != null ? value : m.group());
					pos = m.end();
				}
				text.append(chunk, pos, chunk.length());
			}
		}
		// Example with the body above: assign X=1, parse main.row, assign X=2, parse main.row,
		// parse main gives "a12". The first parse stores this builder, and later parses append to
		// it.
		StringBuilder out = parsed.get(blockPath);
		if (out == null) {
			parsed.put(blockPath, text);
		} else {
			out.append(text);
		}
	}

	/**
	 * @throws IllegalStateException when "main" has not been parsed
	 */
	public String out() {
		StringBuilder main = parsed.get("main");
		if (main == null) {
			throw new IllegalStateException("'main' block not parsed");
		}
		return main.toString();
	}
}
