package net.zalneria.app.bean;

/**
 * 分享消息：与动态消息字段相同
 */
@SuppressWarnings("serial")
public class ShareMessage extends StateMessage {
}
