// Stand-in for the platform: an entry row is about to be added (the callers only override it).
package kd.bos.entity.datamodel.events;

public class BeforeAddRowEventArgs {
}
