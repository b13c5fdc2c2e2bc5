/*
 * Plain holder for the touch-down and touch-up coordinates of one click.
 */
package com.calroza.adsdk.model;

/**
 * 点击坐标，0 表示没有触摸
 */
public class Location {
    public float down_x;
    public float down_y;
    public float up_x;
    public float up_y;
}
