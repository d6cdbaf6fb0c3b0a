package com.tallerix.app.bean;

/**
 * 话题列表（TopicBean）中的一项。
 */
public class Topic {
}
