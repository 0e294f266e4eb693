/*
 * Stand-in for the analytics service's hit builders: each builds a map of the hit's fields.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

	/**
	 * This stub keys fields by plain names like "category". The analytics library's builders use
	 * hit parameter keys such as "&ec".
	 */
	public static class EventBuilder {
		private final Map<String, String> fields = new LinkedHashMap<String, String>();

		public EventBuilder setCategory(String category) {
			fields.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			fields.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			fields.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			fields.put("value", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			fields.put("type", "event");
			return new LinkedHashMap<String, String>(fields);
		}
	}

	public static class ExceptionBuilder {
		private final Map<String, String> fields = new LinkedHashMap<String, String>();

		public ExceptionBuilder setDescription(String description) {
			fields.put("description", description);
			return this;
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			fields.put("fatal", fatal ? "1" : "0");
			return this;
		}

		public Map<String, String> build() {
			fields.put("type", "exception");
			return new LinkedHashMap<String, String>(fields);
		}
	}
}
