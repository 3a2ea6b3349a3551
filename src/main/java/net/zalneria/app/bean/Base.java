/*
 * Serializable abstract base that holds a charset name and a root node name as shared constants.
 */
package net.zalneria.app.bean;

import java.io.Serializable;

/**
 * 描述：实体类的基类，提供属性
 */
@SuppressWarnings("serial")
public abstract class Base implements Serializable{

    public static final String UTF8 = "UTF-8";
    public static final String NODE_ROOT = "jdoe";
}
