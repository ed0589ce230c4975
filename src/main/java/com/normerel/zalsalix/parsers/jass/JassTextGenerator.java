package com.normerel.zalsalix.parsers.jass;

/**
 * What expressions and statements of the ability builder write their JASS text through. No part
 * of the program calls into it yet, so it holds nothing.
 */
public final class JassTextGenerator {
}
