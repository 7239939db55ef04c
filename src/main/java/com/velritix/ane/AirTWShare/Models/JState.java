/*
 * Holds a state name, which defaults to "Unknown", and its list of cities, which starts empty.
 */
package com.velritix.ane.AirTWShare.Models;

import java.util.ArrayList;
import java.util.List;

public class JState {
    public String state_name;
    public List<JCity> cities;

    public JState() {
        this.state_name = "Unknown";
        this.cities = new ArrayList<JCity>();
    }
}
