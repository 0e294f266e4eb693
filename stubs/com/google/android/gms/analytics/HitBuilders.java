/*
 * Stand-in for the analytics service's hit builders: each builds a map of the hit's fields.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> fields = new LinkedHashMap<String, String>();

		/** Sets the event category. */
		public EventBuilder a(String category) {
			fields.put("category", category);
			return this;
		}

		/** Sets the event action. */
		public EventBuilder b(String action) {
			fields.put("action", action);
			return this;
		}

		/** Sets the event label. */
		public EventBuilder c(String label) {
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

		/** Sets the exception description. */
		public ExceptionBuilder a(String description) {
			fields.put("description", description);
			return this;
		}

		/** Sets whether the exception was fatal. */
		public ExceptionBuilder a(boolean fatal) {
			fields.put("fatal", fatal ? "1" : "0");
			return this;
		}

		public Map<String, String> build() {
			fields.put("type", "exception");
			return new LinkedHashMap<String, String>(fields);
		}
	}
}
