/*
 * Plain holder for one settings row: a title, a subtitle and an on/off state.
 */
package com.rallatro.basicapp.models;

public class Settings {

    public String title;
    public String subtitle;
    public boolean isOn;

    public Settings(String title, String subtitle, boolean isOn) {
        this.title = title;
        this.subtitle = subtitle;
        this.isOn = isOn;
    }
}
