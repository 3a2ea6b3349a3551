/*
 * Base for numbered data objects. id is read-only here and is assigned by subclasses such as News.
 */
package net.zalneria.app.bean;

/**
 * 实体类：带编号的数据对象的基类
 */
@SuppressWarnings("serial")
public abstract class Entity extends Base {

	protected long id;

	public long getId() {
		return id;
	}
}
