// Stand-in for the platform: a form is closing (the callers only override it).
package kd.bos.form.events;

public class BeforeClosedEvent {
}
