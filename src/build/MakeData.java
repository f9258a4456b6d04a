// Turns every listing src/main/data/NAME.txt (NAME without '-') into the game archive /NAME.
// Run: java src/build/MakeData.java src/main/data target/classes
//
// Archive: s32 count, count x s32 length (big-endian), then the entries' bytes. Inside the
// entries every number is little-endian.
//
// Listing lines ('#' starts a comment outside quotes; strings take \" \\ \n escapes):
//   @count N               entry count (default: highest entry + 1)
//   @entry N  |  @entry N..M   start entry N, or write the same content to entries N..M;
//                          entries in increasing order, skipped ones stay empty
//   @include FILE          read FILE (beside the listing) here
//   @define NAME .. @end   keep the lines between as NAME;  @use NAME  replays them
//   rec a b ...            script record: u8 count, then count x s16
//   u8 | s16 | s32 v ...   raw values: decimal or 0x hex; A..B = every value from A to B,
//                          V*N = V repeated N times
//   utf8 "s"               the UTF-8 bytes of s
//   wav MS                 silent RIFF WAV (PCM, 8 kHz, mono, 8-bit) of MS milliseconds
//   png W H                blank opaque dark grey W x H PNG
//   pack FIRST             text pack: u16 FIRST, u16 count, then per string u16 length + UTF-8
//   t "s" | t ID "s" | t ID..ID2 "s"   next string of the pack; ID is checked against the next
//                          id; a range writes s for every id in it
//   sprite .. end          sprite entry: u8 P, palettes, u16 F, frames (s16 w h ox oy),
//                          u16 A, animations (u8 n, n x u16 frame, u16 ms), u16 Q, points (s16 x y)
//     pal C0 C1 .. [*N]      a palette of ARGB values (C1 = fill/text colour, C0 = outline)
//     frame W H OX OY [*N]   a W x H box drawn with its top-left at (x+OX, y+OY)
//     anim F:MS .. [*N]      an animation of frame:duration pairs
//     anims N MS             N one-frame animations, each showing the frame of its own index
//     point X Y              a point (findPoint)
//   palset .. end          palette set only (u8 P, palettes), from pal lines (/10 entries)
//   map COLS ROWS          tile layer: u16 COLS, u16 ROWS, then the cells of the next ROWS rows
//     row PATTERN [*N]       one row (N rows); PATTERN repeats to fill COLS;
//                            '.' = 255 (empty), '0'..'9' = tiles 0..9, 'a'..'z' = 10..35
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class MakeData {
	static Path dir;
	static TreeMap<Integer, byte[]> entries;
	static int count, first, last, nextAllowed;
	static ByteArrayOutputStream out;
	static Map<String, List<String>> macros;
	static String define; // the macro being recorded
	static List<String> defineLines;
	static int packCountPos, packCount, packFirst;
	static int mapCols, mapRowsLeft;
	// sprite block state
	static boolean inSprite, paletteOnly;
	static List<int[]> pals, frames, anims, points;

	public static void main(String[] args) throws Exception {
		dir = Paths.get(args[0]);
		Path outDir = Paths.get(args[1]);
		Files.createDirectories(outDir);
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.txt")) {
			for (Path p : ds) {
				String name = p.getFileName().toString().replace(".txt", "");
				if (name.contains("-"))
					continue;
				Files.write(outDir.resolve(name), archive(p));
			}
		}
	}

	static byte[] archive(Path listing) throws IOException {
		entries = new TreeMap<>();
		macros = new HashMap<>();
		count = -1;
		first = -1;
		nextAllowed = 0;
		out = null;
		read(listing);
		endEntry();
		int n = entries.isEmpty() ? 0 : entries.lastKey() + 1;
		if (count >= 0) {
			if (count < n)
				throw new RuntimeException(listing.getFileName() + ": entry " + (n - 1) + " beyond @count " + count);
			n = count;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeInt(n);
		for (int i = 0; i < n; i++)
			d.writeInt(entries.getOrDefault(i, new byte[0]).length);
		for (int i = 0; i < n; i++)
			d.write(entries.getOrDefault(i, new byte[0]));
		return bytes.toByteArray();
	}

	static void read(Path file) throws IOException {
		int lineNo = 0;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			lineNo++;
			try {
				line(tokens(line));
			} catch (RuntimeException e) {
				throw new RuntimeException(file.getFileName() + ":" + lineNo + ": " + e.getMessage(), e);
			}
		}
	}

	static void line(List<String> t) throws IOException {
		if (t.isEmpty())
			return;
		String op = t.get(0);
		if (define != null) {
			if (op.equals("@end")) {
				macros.put(define, defineLines);
				define = null;
			} else {
				defineLines.add(join(t));
			}
			return;
		}
		if (op.equals("@use")) {
			List<String> body = macros.get(t.get(1));
			if (body == null)
				throw new RuntimeException("no macro " + t.get(1));
			for (String s : body)
				line(tokens(s));
			return;
		}
		if (inSprite) {
			spriteLine(op, t);
			return;
		}
		switch (op) {
		case "@count": count = num(t.get(1)); return;
		case "@entry": {
			endEntry();
			String[] r = t.get(1).split("\\.\\.");
			first = num(r[0]);
			last = r.length > 1 ? num(r[1]) : first;
			if (first < nextAllowed || last < first)
				throw new RuntimeException("entry " + t.get(1) + " out of order");
			nextAllowed = last + 1;
			out = new ByteArrayOutputStream();
			packCountPos = -1;
			mapRowsLeft = 0;
			return;
		}
		case "@include": read(dir.resolve(t.get(1))); return;
		case "@define": define = t.get(1); defineLines = new ArrayList<>(); return;
		}
		if (out == null)
			throw new RuntimeException("content before @entry");
		switch (op) {
		case "rec": {
			List<Integer> v = values(t, 1);
			u8(v.size());
			for (int x : v)
				le(x, 2);
			break;
		}
		case "u8": for (int x : values(t, 1)) u8(x); break;
		case "s16": for (int x : values(t, 1)) le(x, 2); break;
		case "s32": for (int x : values(t, 1)) le(x, 4); break;
		case "utf8": out.write(str(t.get(1))); break;
		case "wav": wav(num(t.get(1))); break;
		case "png": png(num(t.get(1)), num(t.get(2))); break;
		case "pack":
			packFirst = num(t.get(1));
			le(packFirst, 2);
			packCountPos = out.size();
			packCount = 0;
			le(0, 2);
			break;
		case "t": {
			if (packCountPos < 0)
				throw new RuntimeException("t outside a pack");
			int from = packFirst + packCount, to = from;
			if (t.size() > 2) {
				String[] r = t.get(1).split("\\.\\.");
				if (num(r[0]) != from)
					throw new RuntimeException("text id " + r[0] + ", expected " + from);
				to = r.length > 1 ? num(r[1]) : from;
			}
			byte[] s = str(t.get(t.size() - 1));
			for (int id = from; id <= to; id++, packCount++) {
				le(s.length, 2);
				out.write(s);
			}
			break;
		}
		case "sprite":
		case "palset":
			inSprite = true;
			paletteOnly = op.equals("palset");
			pals = new ArrayList<>();
			frames = new ArrayList<>();
			anims = new ArrayList<>();
			points = new ArrayList<>();
			break;
		case "map":
			mapCols = num(t.get(1));
			mapRowsLeft = num(t.get(2));
			le(mapCols, 2);
			le(mapRowsLeft, 2);
			break;
		case "row": {
			String p = t.get(1);
			if (p.length() > mapCols)
				throw new RuntimeException("row longer than " + mapCols);
			for (int n = times(t); n > 0; n--, mapRowsLeft--) {
				if (mapRowsLeft <= 0)
					throw new RuntimeException("more rows than the map has");
				for (int c = 0; c < mapCols; c++) {
					char ch = p.charAt(c % p.length());
					int tile = ch == '.' ? 255 : Character.digit(ch, 36);
					if (tile < 0)
						throw new RuntimeException("bad tile " + ch);
					u8(tile);
				}
			}
			break;
		}
		default: throw new RuntimeException("unknown directive " + op);
		}
	}

	static void spriteLine(String op, List<String> t) throws IOException {
		int n = times(t);
		switch (op) {
		case "pal": for (; n > 0; n--) pals.add(ints(values(t, 1))); break;
		case "frame": for (; n > 0; n--) frames.add(ints(values(t, 1))); break;
		case "point": points.add(ints(values(t, 1))); break;
		case "anim": {
			List<Integer> a = new ArrayList<>();
			for (String s : t.subList(1, t.size()))
				if (!s.startsWith("*"))
					for (String part : s.split(":"))
						a.add(num(part));
			for (; n > 0; n--)
				anims.add(ints(a));
			break;
		}
		case "anims": {
			int k = num(t.get(1)), ms = num(t.get(2));
			for (int i = 0; i < k; i++)
				anims.add(new int[] {anims.size(), ms});
			break;
		}
		case "end": {
			inSprite = false;
			u8(pals.size());
			for (int[] p : pals) {
				u8(p.length);
				for (int c : p)
					le(c, 4);
			}
			if (paletteOnly)
				return;
			le(frames.size(), 2);
			for (int[] f : frames)
				for (int v : f)
					le(v, 2);
			le(anims.size(), 2);
			for (int[] a : anims) {
				u8(a.length / 2);
				for (int i = 0; i < a.length; i++) {
					le(a[i], 2);
					if (i % 2 == 0 && a[i] >= frames.size())
						throw new RuntimeException("animation shows missing frame " + a[i]);
				}
			}
			le(points.size(), 2);
			for (int[] p : points)
				for (int v : p)
					le(v, 2);
			break;
		}
		default: throw new RuntimeException("unknown sprite line " + op);
		}
	}

	static void endEntry() {
		if (define != null || inSprite)
			throw new RuntimeException("unclosed @define or sprite block");
		if (out == null)
			return;
		if (mapRowsLeft != 0)
			throw new RuntimeException("entry " + first + ": map misses " + mapRowsLeft + " rows");
		byte[] b = out.toByteArray();
		if (packCountPos >= 0) {
			b[packCountPos] = (byte) packCount;
			b[packCountPos + 1] = (byte) (packCount >> 8);
		}
		for (int i = first; i <= last; i++)
			entries.put(i, b);
		out = null;
	}

	static void wav(int ms) throws IOException {
		int n = 8000 * ms / 1000;
		out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(36 + n, 4);
		out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(16, 4);
		le(1, 2); // PCM
		le(1, 2); // mono
		le(8000, 4); // sample rate
		le(8000, 4); // byte rate
		le(1, 2); // block align
		le(8, 2); // bits per sample
		out.write("data".getBytes(StandardCharsets.US_ASCII));
		le(n, 4);
		for (int i = 0; i < n; i++)
			out.write(0x80); // silence
	}

	static void png(int w, int h) throws IOException {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new java.awt.Color(0x202428));
		g.fillRect(0, 0, w, h);
		javax.imageio.ImageIO.write(img, "png", out);
	}

	static void u8(int v) {
		if (v < -128 || v > 255)
			throw new RuntimeException("u8 out of range: " + v);
		out.write(v);
	}

	static void le(int v, int bytes) {
		if (bytes == 2 && (v < -32768 || v > 65535))
			throw new RuntimeException("s16 out of range: " + v);
		for (int i = 0; i < bytes; i++)
			out.write(v >> (8 * i));
	}

	// values of tokens from index i on; "A..B" is a range, "V*N" a repeat; a lone "*N" is skipped
	static List<Integer> values(List<String> t, int i) {
		List<Integer> v = new ArrayList<>();
		for (String s : t.subList(i, t.size())) {
			if (s.startsWith("*"))
				continue;
			if (s.contains("..")) {
				String[] r = s.split("\\.\\.");
				for (int x = num(r[0]); x <= num(r[1]); x++)
					v.add(x);
			} else if (s.contains("*")) {
				String[] r = s.split("\\*");
				for (int k = num(r[1]); k > 0; k--)
					v.add(num(r[0]));
			} else {
				v.add(num(s));
			}
		}
		return v;
	}

	// the repeat count of a line ending in "*N", else 1
	static int times(List<String> t) {
		String s = t.get(t.size() - 1);
		return s.startsWith("*") ? num(s.substring(1)) : 1;
	}

	static int num(String s) {
		return (int) (long) Long.decode(s);
	}

	static int[] ints(List<Integer> v) {
		return v.stream().mapToInt(Integer::intValue).toArray();
	}

	// quoted tokens keep their quotes (and escapes) until str() decodes them
	static byte[] str(String tok) {
		if (!tok.startsWith("\""))
			throw new RuntimeException("string expected: " + tok);
		StringBuilder b = new StringBuilder();
		for (int i = 1; i < tok.length() - 1; i++) {
			char c = tok.charAt(i);
			if (c == '\\') {
				c = tok.charAt(++i);
				if (c == 'n')
					c = '\n';
			}
			b.append(c);
		}
		return b.toString().getBytes(StandardCharsets.UTF_8);
	}

	static List<String> tokens(String line) {
		List<String> t = new ArrayList<>();
		int i = 0, n = line.length();
		while (i < n) {
			char c = line.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '#') {
				break;
			} else if (c == '"') {
				int j = i + 1;
				while (j < n && line.charAt(j) != '"')
					j += line.charAt(j) == '\\' ? 2 : 1;
				if (j >= n)
					throw new RuntimeException("unclosed string");
				t.add(line.substring(i, j + 1));
				i = j + 1;
			} else {
				int j = i;
				while (j < n && !Character.isWhitespace(line.charAt(j)))
					j++;
				t.add(line.substring(i, j));
				i = j;
			}
		}
		return t;
	}

	static String join(List<String> t) {
		return String.join(" ", t);
	}
}
