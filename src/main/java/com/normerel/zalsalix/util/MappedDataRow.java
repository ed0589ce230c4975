package com.normerel.zalsalix.util;

import java.util.HashMap;

/**
 * One row of {@link MappedData}: values by column label.
 */
public class MappedDataRow extends HashMap<String, Object> {
}
