/*
 * Loads the built-in definitions each time it is called. The resource is read as UTF-8, and Gson
 * parses it into an array of definitions, using a custom adapter for each action object. Each
 * definition is then passed to the listener. The adapter picks the action class from the object's
 * type key and hands the action its other keys as strings.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.action.ABActionAddEvasionListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.action.ABActionAddSlowBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.action.ABActionRemoveEvasionListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABAction;

/**
 * Reads the definitions of the ability builder that ship with the game (abilityBuilder.json beside
 * this class): a list of definitions, each action written as an object whose type names it.
 */
public final class AbilityBuilderParserUtil {
	/**
	 * A relative name, so it is looked up in this class's package.
	 */
	private static final String DEFINITIONS = "abilityBuilder.json";
	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(ABAction.class, (JsonDeserializer<ABAction>) (json, typeOfT, context) -> {
				final JsonObject action = json.getAsJsonObject();
				final String type = action.get("type").getAsString();
				// Example: an object whose type is addSlowBuff becomes an ABActionAddSlowBuff
				// built from its moveSlow and attackSlow keys.
				switch (type) {
				case "addEvasionListener":
					return new ABActionAddEvasionListener(action.get("chance").getAsString());
				case "removeEvasionListener":
					return new ABActionRemoveEvasionListener();
				case "addSlowBuff":
					return new ABActionAddSlowBuff(action.get("moveSlow").getAsString(),
							action.get("attackSlow").getAsString());
				default:
					// JsonParseException is unchecked, so an unknown type escapes the catch below
					// and stops the whole load.
					throw new JsonParseException("Unknown ability builder action: " + type);
				}
			}).create();

	private AbilityBuilderParserUtil() {
	}

	/** Told of each definition read. */
	public interface AbilityBuilderFileListener {
		void callback(AbilityBuilderParser parser);
	}

	/** Reads the definitions and hands each to the listener, in the file's order. */
	public static void loadAbilityBuilderFiles(final AbilityBuilderFileListener listener) {
		try (InputStream stream = AbilityBuilderParserUtil.class.getResourceAsStream(DEFINITIONS);
				Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			// The whole array is parsed before the first callback, so a bad entry anywhere means
			// no listener call at all.
			for (final AbilityBuilderParser parser : GSON.fromJson(reader, AbilityBuilderParser[].class)) {
				listener.callback(parser);
			}
		}
		catch (final IOException e) {
			// Read and close failures become unchecked, so callers need no throws clause.
			throw new IllegalStateException("Cannot read the ability builder's definitions", e);
		}
	}
}
