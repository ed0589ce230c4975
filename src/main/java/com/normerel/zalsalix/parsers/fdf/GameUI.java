package com.normerel.zalsalix.parsers.fdf;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.StringBundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * The game's user interface. Here only its skin: the fields that name the models, textures,
 * sounds and files of the interface, read from the skin table.
 */
public class GameUI {
	public static final String SKIN_FILE = "UI\\war3skins.txt";
	/** The section of the skin table that holds the fields. */
	public static final String DEFAULT_SKIN = "Default";
	/** A field named {@code X_V1} gives the value of {@code X} for game version 1. */
	private static final String VERSION_SUFFIX = "_V";

	/**
	 * Reads the skin table of the data source. The skin holds the fields of its {@link #DEFAULT_SKIN}
	 * section, where the fields suffixed with the game version replace the plain ones; the fields
	 * of the other versions stay, under their suffixed names.
	 *
	 * @throws UncheckedIOException
	 *             when the data source has no skin table or it cannot be read
	 */
	public static GameSkin loadSkin(final DataSource dataSource, final int gameVersion) {
		final DataTable skinData = new DataTable(StringBundle.EMPTY);
		try (InputStream stream = dataSource.getResourceAsStream(SKIN_FILE)) {
			if (stream == null) {
				throw new FileNotFoundException(SKIN_FILE);
			}
			skinData.readTXT(stream, true);
		}
		catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
		final Element skin = new Element(DEFAULT_SKIN, skinData);
		final Element fields = skinData.get(DEFAULT_SKIN);
		if (fields != null) {
			final String suffix = VERSION_SUFFIX + gameVersion;
			for (final String field : fields.keySet()) {
				if (!skin.hasField(field)) {
					skin.setField(field, fields.getFieldAsList(field));
				}
				if (field.endsWith(suffix)) {
					skin.setField(field.substring(0, field.length() - suffix.length()), fields.getFieldAsList(field));
				}
			}
		}
		return new GameSkin(skin);
	}

	/**
	 * The skin's value of the field, or the text itself when the skin has no such field, so that a
	 * path can stand where a field name is expected.
	 */
	public static String trySkinField(final Element skin, final String field) {
		return skin.hasField(field) ? skin.getField(field) : field;
	}

	/**
	 * The field of the given game version ({@code field_V0}, {@code field_V1}), else the plain field,
	 * else the text itself.
	 */
	public static String trySkinField(final Element skin, final String field, final int gameVersion) {
		final String versioned = field + VERSION_SUFFIX + gameVersion;
		return skin.hasField(versioned) ? skin.getField(versioned) : trySkinField(skin, field);
	}

	/** A skin loaded from the skin table. */
	public static final class GameSkin {
		private final Element skin;

		public GameSkin(final Element skin) {
			this.skin = skin;
		}

		public Element getSkin() {
			return this.skin;
		}
	}
}
