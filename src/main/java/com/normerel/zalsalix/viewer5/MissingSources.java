/*
 * Caches source ids per pathSolverId for one DataSource at one revision, under the object lock; a
 * different data source instance or a changed revision wipes every entry on the next get or put.
 */
package com.normerel.zalsalix.viewer5;

import com.normerel.zalsalix.datasources.DataSource;

import java.util.HashMap;
import java.util.Map;

final class MissingSources {
	private DataSource data;
	private int revision;
	private final Map<String, String> answers = new HashMap<>();

	public synchronized void clear() {
		this.answers.clear();
		this.data = null;
	}

	public synchronized String get(final DataSource data, final String pathSolverId) {
		// An empty cache answers null before reading data, which is null after clear().
		if (this.answers.isEmpty()) {
			return null;
		}
		if ((this.data != data) || (this.revision != data.revision())) {
			this.answers.clear();
			return null;
		}

		return this.answers.get(pathSolverId);
	}

	public synchronized void put(final DataSource data, final String pathSolverId, final String sourceId) {
		if ((this.data != data) || (this.revision != data.revision())) {
			this.answers.clear();
			this.data = data;
			this.revision = data.revision();
		}

		this.answers.put(pathSolverId, sourceId);
	}

	public synchronized int size() {
		return this.answers.size();
	}
}
