/*
 * Pairs a category id and a name, both strings; QYSContract can hold one of these beside its own
 * categoryId and categoryName.
 */
package lbht.signature.model;

public class QYSCategory {
	private String id;
	private String name;
	
	public String getId() {
		return id;
	}
	public QYSCategory setId(String id) {
		this.id = id;
		return this;
	}
	public String getName() {
		return name;
	}
	public QYSCategory setName(String name) {
		this.name = name;
		return this;
	}
}
