package com.dorvarex.w3prep;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Vkládá hodnoty řetězců z přeloženého souboru {@code .txt} nebo {@code .fdf} do jiného souboru
 * téhož druhu. Řádky, pro které překlad chybí, zůstávají beze změny.
 */
public final class StringMerge {

  /** Výsledek sloučení: nový obsah souboru a počty klíčů. */
  public static final class Result {
    private final byte[] text;
    private final int keys;
    private final int translated;

    public Result(byte[] text, int keys, int translated) {
      this.text = text;
      this.keys = keys;
      this.translated = translated;
    }

    /** Počet řádků s klíčem v souboru. */
    public int getKeys() { return keys; }

    /** Celý soubor po sloučení v UTF-8. */
    public byte[] getText() { return text; }

    /** Počet klíčů, jejichž text byl nahrazen překladem. */
    public int getTranslated() { return translated; }
  }

  private StringMerge() {
  }

  /**
   * Projde {@code baseFile} řádek po řádku a u každého klíče, pro který {@code translatedFile}
   * nese hodnotu, nahradí text touto hodnotou. Konce řádků i BOM zůstávají zachovány.
   */
  public static Result merge(String scriptName, byte[] baseFile, byte[] translatedFile) {
    // Any name not ending in .fdf, in any case, is merged as .txt.
    boolean fdf = scriptName.toLowerCase(Locale.ROOT).endsWith(".fdf");
    Map<String, String> translated = fdf ? fdfValues(text(translatedFile)) : txtValues(text(translatedFile));

    String file = text(baseFile);
    StringBuilder out = new StringBuilder(file.length() + 1024);
    // text() drops the BOM, so it is restored only when the base file had one.
    if (hasBom(baseFile)) {
      out.append('\ufeff');
    }

    // Keys before any [section] header fall in the empty section.
    String section = "";
    int keys = 0;
    int set = 0;

    int pos = 0;
    while (pos < file.length()) {
      int nl = file.indexOf('\n', pos);
      String full = nl < 0 ? file.substring(pos) : file.substring(pos, nl + 1);
      pos += full.length();

      // A \r\n ending is tested first so the CR leaves the body; a lone CR stays in it.
      String body = full.endsWith("\r\n") ? full.substring(0, full.length() - 2)
              : full.endsWith("\n") ? full.substring(0, full.length() - 1) : full;
      String ending = full.substring(body.length());
      String output = null;

      if (fdf) {
        // Group 6 is the text up to the last quote on the line; for  KEY "Hi" group 3 is KEY and
        // group 6 is Hi.
        Matcher entry = FDF_STRING.matcher(body);
        if (entry.matches()) {
          keys++;
          String t = translated.get(entry.group(3).toLowerCase(Locale.ROOT));
          if (t != null) {
            // Only the quoted text changes; indentation, quotes, spacing and any tail stay.
            output = entry.group(1) + entry.group(2) + entry.group(3) + entry.group(4) + entry.group(5) + "\"" + t + "\"" + entry.group(7);
          }
        }
      } else {
        if (body.trim().startsWith("[") && body.trim().indexOf(']') > 0) {
          String trimmed = body.trim();
          section = trimmed.substring(1, trimmed.indexOf(']')).toLowerCase(Locale.ROOT);
        } else if (!body.trim().startsWith("//") && !body.trim().startsWith(";") && body.indexOf('=') > 0) {
          keys++;
          int eq = body.indexOf('=');
          String key = body.substring(0, eq).trim().toLowerCase(Locale.ROOT);
          String value = translated.get(section + "\n" + key);
          if (value != null) {
            // "Name = Old" with translated " New" becomes "Name = New": the value keeps its own
            // leading spaces.
            output = body.substring(0, eq + 1) + value;
          }
        }
      }

      if (output != null) {
        set++;
        out.append(output);
      } else {
        out.append(body);
      }
      out.append(ending);
    }

    return new Result(out.toString().getBytes(StandardCharsets.UTF_8), keys, set);
  }

  /** Řádek FDF se záznamem klíče a jeho textu v uvozovkách. */
  private static final Pattern FDF_STRING = Pattern.compile(
          "^(\\s*)(\"?)([A-Za-z0-9_]+)(\"?)(\\s+)\"(.*)\"(.*)$");

  private static final boolean hasBom(byte[] data) {
    return data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB
            && (data[2] & 0xFF) == 0xBF;
  }

  /** Hodnoty klíčů ze souboru FDF; klíče jsou malými písmeny a platí první výskyt. */
  private static Map<String, String> fdfValues(String fdf) {
    Map<String, String> result = new HashMap<>();
    for (String line : fdf.split("\r?\n")) {
      Matcher m = FDF_STRING.matcher(line);
      if (m.matches()) {
        result.putIfAbsent(m.group(3).toLowerCase(Locale.ROOT), undoDoubleEncoding(m.group(6)));
      }
    }
    return result;
  }

  /**
   * Opraví text, který byl jako UTF-8 přečten podruhé po bytech v latin-1. Text, který tak nevypadá,
   * vrací beze změny.
   */
  public static String undoDoubleEncoding(String s) {
    boolean mojibake = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c > 0xFF) {
        return s; // znak mimo latin-1: text není dvojitě kódovaný
      }
      // UTF-8 read as latin-1 shows a lead char C2–F4 before one in 80–BF: é (C3 A9) becomes Ã©.
      mojibake |= c >= 0xC2 && c <= 0xF4 && i + 1 < s.length() && s.charAt(i + 1) >= 0x80 && s.charAt(i + 1) <= 0xBF;
    }
    if (!mojibake) {
      return s;
    }
    try {
      // A fresh decoder reports malformed input instead of replacing it, so bad text lands in the
      // catch.
      return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(s.getBytes(StandardCharsets.ISO_8859_1))).toString();
    } catch (CharacterCodingException e) {
      return s; // nejde o platné UTF-8, text zůstává
    }
  }

  private static String text(byte[] data) {
    String s = new String(data, StandardCharsets.UTF_8);
    return s.startsWith("\ufeff") ? s.substring(1) : s;
  }

  /**
   * Hodnoty klíčů ze souboru {@code .txt}. Klíč se skládá ze sekce a názvu oddělených {@code \n},
   * obojí malými písmeny; platí první výskyt.
   */
  private static Map<String, String> txtValues(String txt) {
    Map<String, String> result = new HashMap<>();
    String section = "";
    for (String line : txt.split("\r?\n")) {
      String trimmed = line.trim();
      if (trimmed.startsWith("[") && trimmed.indexOf(']') > 0) {
        section = trimmed.substring(1, trimmed.indexOf(']')).toLowerCase(Locale.ROOT);
      } else if (!trimmed.startsWith("//") && !trimmed.startsWith(";")) {
        int eq = trimmed.indexOf('=');
        if (eq > 0) {
          // The key comes from the trimmed line, the value from the raw line after the first '='.
          result.putIfAbsent(section + "\n" + trimmed.substring(0, eq).trim().toLowerCase(Locale.ROOT), undoDoubleEncoding(line.substring(line.indexOf('=') + 1).replaceAll("\\s+$", "")));
        }
      }
    }
    return result;
  }
}
