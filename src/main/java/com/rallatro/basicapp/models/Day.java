/*
 * Groups tales under one timestamp string; getTime parses it with Utilities.ISO_FORMAT. sortByTime
 * orders days by comparing the raw strings, which matches time order only for fixed-width formats
 * such as ISO.
 */
package com.rallatro.basicapp.models;

import com.rallatro.basicapp.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Day {

    private ArrayList<Tale> _tales;
    private String _timeStamp;

    public Day(ArrayList<Tale> tales, String ts) {
        _tales = tales;
        _timeStamp = ts;
    }

    public String getTimeStamp() {
        return _timeStamp;
    }

    public ArrayList<Tale> getTales() {
        return _tales;
    }

    public Date getTime() {
        return Utilities.convertToDate(_timeStamp, Utilities.ISO_FORMAT);
    }

    public static void sortByTime(ArrayList<Day> days){
        Collections.sort(days, new Comparator<Day>() {
            @Override
            public int compare(Day lhs, Day rhs) {
                // Comparing rhs to lhs gives descending order, so a day stamped "b" sorts before
                // one stamped "a", newest first for ISO strings.
                return rhs._timeStamp.compareTo(lhs._timeStamp);
            }
        });
    }
}
