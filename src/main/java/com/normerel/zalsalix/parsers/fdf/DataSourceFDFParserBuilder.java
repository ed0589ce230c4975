/*
 * Builds FDF parsers over files read from a data source, first passing the text through
 * withLeadingZeros so numbers such as ".5" get an integer part. buildProgram reads the whole file
 * into memory and checks it against PARSED, a static cache shared by every builder instance. It
 * parses again only when the cached bytes differ or the soft reference has been cleared. Syntax
 * errors are logged as warnings rather than thrown, so a parse with errors still returns a tree.
 */
package com.normerel.zalsalix.parsers.fdf;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.fdfparser.FDFLexer;
import com.normerel.zalsalix.fdfparser.FDFParser;
import com.normerel.zalsalix.fdfparser.FDFParserBuilder;
import com.normerel.zalsalix.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Builds FDF parsers and program trees from the files of a data source.
 */
public class DataSourceFDFParserBuilder implements FDFParserBuilder {
	/**
	 * Parsed program trees keyed by file name, each with the bytes it was parsed
	 * from, so an unchanged file reuses its tree and a changed one is parsed
	 * again. Cleared by releaseParsed.
	 */
	private static final Map<String, SoftReference<ParsedFile>> PARSED = new ConcurrentHashMap<>();

	/**
	 * Every path given to buildProgram and build is resolved against this source.
	 */
	private final DataSource dataSource;

	public DataSourceFDFParserBuilder(final DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Returns null when the stream cannot be read. CharStreams.fromStream decodes the stream as
	 * UTF-8.
	 */
	private FDFParser build(final String path, final InputStream src) {
		final FDFLexer lexer;
		try {
			lexer = new FDFLexer(
					CharStreams.fromString(withLeadingZeros(CharStreams.fromStream(src).toString())));
		}
		catch (final IOException e) {
			e.printStackTrace();
			return null;
		}
		final FDFParser parser = new FDFParser(new CommonTokenStream(lexer));
		// This listener is added next to the parser's default console listener, so each error is
		// reported both ways.
		parser.addErrorListener(new BaseErrorListener() {
			@Override
			public void syntaxError(final Recognizer<?, ?> recognizer, final Object offendingSymbol, final int line,
					final int charPositionInLine, final String msg, final RecognitionException e) {
				final String mapName = path;
				String mapLogName = mapName;
				if (!mapLogName.isEmpty()) {
					mapLogName = mapName + ":" + line + ":" + charPositionInLine + ": ";
				}
				Log.warn(mapLogName + "line " + line + ":" + charPositionInLine + " " + msg);
			}
		});
		return parser;
	}

	/**
	 * Forgets every cached program tree.
	 */
	public static void releaseParsed() {
		// Because the map is static, this clears the trees of every builder instance.
		PARSED.clear();
	}

	/**
	 * Puts a 0 before numbers missing their integer part (".5" becomes "0.5").
	 * Dots following a letter, digit or underscore are left as they are, and so
	 * is anything inside comments and strings.
	 */
	public static String withLeadingZeros(final String src) {
		// Text with no dot has nothing to rewrite and is returned as it is.
		if (src.indexOf('.') < 0) {
			return src;
		}
		final int length = src.length();
		// The 16 extra characters leave room for a few inserted zeros before the buffer grows.
		final StringBuilder out = new StringBuilder(length + 16);
		int i = 0;
		while (i < length) {
			final char c = src.charAt(i);
			// A string is copied up to and including its closing quote. An unterminated string
			// runs to the end of the text.
			if (c == '"') {
				int end = src.indexOf('"', i + 1);
				if (end < 0) {
					end = length;
				}
				else {
					end++;
				}
				out.append(src, i, end);
				i = end;
			}
			else if (c == '/' && i + 1 < length && src.charAt(i + 1) == '/') {
				// The line comment is copied up to the newline. The newline itself is left for the
				// next iteration.
				int end = src.indexOf('\n', i);
				if (end < 0) {
					end = length;
				}
				out.append(src, i, end);
				i = end;
			}
			else if (c == '/' && i + 1 < length && src.charAt(i + 1) == '*') {
				// An unclosed block comment is copied to the end of the text.
				final int end = src.indexOf("*/", i + 2);
				final int stop = (end < 0) ? length : end + 2;
				out.append(src, i, stop);
				i = stop;
			}
			else if (c == '.' && i + 1 < length && Character.isDigit(src.charAt(i + 1))
					&& ((i == 0) || (!Character.isLetterOrDigit(src.charAt(i - 1)) && src.charAt(i - 1) != '_'))) {
				// Only a dot at the start, or after a character that is not a letter, digit or
				// underscore, gets the zero. "x=.5" becomes "x=0.5", while "1.5" and "a.5" are
				// unchanged.
				out.append('0').append(c);
				// Only the dot is consumed here. The digits after it are copied by the plain
				// branch.
				i++;
			}
			else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	@Override
	public FDFParser.ProgramContext buildProgram(final String path) {
		final byte[] content;
		// The whole file is read even on a cache hit, because the bytes themselves are the cache
		// check. Try-with-resources closes the stream.
		try (InputStream src = this.dataSource.getResourceAsStream(path)) {
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final byte[] chunk = new byte[8192];
			for (int read = src.read(chunk); read != -1; read = src.read(chunk)) {
				buffer.write(chunk, 0, read);
			}
			content = buffer.toByteArray();
		}
		catch (final IOException e) {
			e.printStackTrace();
			return null;
		}
		final ParsedFile cached;
		// A missing entry and a cleared soft reference both lead to a new parse.
		final SoftReference<ParsedFile> cachedRef = PARSED.get(path);
		if (cachedRef != null) {
			cached = cachedRef.get();
		}
		else {
			cached = null;
		}
		// The comparison is byte for byte, so any edit to the file causes a reparse.
		if ((cached != null) && Arrays.equals(cached.content, content)) {
			return cached.program;
		}
		// The parse reads from the buffered bytes, so the cached bytes are exactly the ones the
		// tree came from.
		final FDFParser.ProgramContext program = build(path, new ByteArrayInputStream(content)).program();
		// This replaces any earlier entry for the path. Two calls racing on one path may both
		// parse, and the later put wins.
		PARSED.put(path, new SoftReference<>(new ParsedFile(content, program)));
		return program;
	}

	@Override
	public FDFParser build(final String path) {
		// This parser is not cached. The stream is handed to build unclosed.
		final InputStream src = this.dataSource.getResourceAsStream(path);
		return build(path, src);
	}

	/** The raw bytes of one source file and the program parsed from them */
	private static final class ParsedFile {
		/**
		 * These bytes are compared against each new read of the same path.
		 */
		private final byte[] content;
		private final FDFParser.ProgramContext program;

		private ParsedFile(final byte[] content, final FDFParser.ProgramContext program) {
			this.content = content;
			this.program = program;
		}
	}
}
