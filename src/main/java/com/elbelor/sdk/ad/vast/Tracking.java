package com.elbelor.sdk.ad.vast;

/**
 * One tracking URL of a VAST document and the event it belongs to. One-time events (see
 * Event.isRepeatable) are sent at most once; the others every time they happen.
 */
public class Tracking {
	public enum Event {
		CreativeView("creativeView"),
		Start("start"),
		FirstQuartile("firstQuartile"),
		Midpoint("midpoint"),
		ThirdQuartile("thirdQuartile"),
		Complete("complete"),
		Mute("mute"),
		Unmute("unmute"),
		Pause("pause"),
		Resume("resume"),
		Rewind("rewind"),
		Fullscreen("fullscreen"),
		Expand("expand"),
		Collapse("collapse"),
		Close("close"),
		Progress("progress"),
		Impression("Impression"),
		ViewableImpression("ViewableImpression");

		private final String value;

		Event(String value) {
			this.value = value;
		}

		/** Matches the VAST event attribute; unknown names give null. */
		public static Event fromValue(String value) {
			for (Event e : values()) {
				if (e.value.equalsIgnoreCase(value)) {
					return e;
				}
			}
			return null;
		}

		boolean isRepeatable() {
			switch (this) {
				case Mute:
				case Unmute:
				case Pause:
				case Resume:
				case Rewind:
				case Fullscreen:
				case Expand:
				case Collapse:
					return true;
				default:
					return false;
			}
		}
	}

	public final Event event;
	public final String uri;
	/** Play position in ms for Progress (-1 when the offset is given as a rate or not at all). */
	final int offsetMs;
	/** Offset as a fraction of the duration for Progress written as "n%" (-1 otherwise). */
	final float offsetRate;
	boolean sent;

	Tracking(Event event, String uri, int offsetMs, float offsetRate) {
		this.event = event;
		this.uri = uri;
		this.offsetMs = offsetMs;
		this.offsetRate = offsetRate;
	}
}
