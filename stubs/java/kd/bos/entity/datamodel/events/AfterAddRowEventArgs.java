// Stand-in for the platform: an entry row was added (the callers only override it).
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
}
