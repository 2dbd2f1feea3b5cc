/*
 * Holds the text of one label as four sections (title, subtitle, description, details), each
 * mapping an integer order key to the list of lines added under that key. The instance initializer
 * creates all four inner maps, so looking up any Section never returns null. The add methods
 * append a line under its order key and create the list the first time that key is used.
 * Separately, setText keeps a single string and a hasText flag that tracks whether it is empty.
 * Inner maps are HashMaps, so iterating order keys does not follow numeric order.
 */
package com.talrerel.osmose.visualization.gdxengine.helpers;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

//------------------------------------------------------------------------------
public final class LabelContent {
    public enum Section {
        TITLE, SUBTITLE, DESCRIPTION, DETAILS
    }

    public final Map<Section, Map<Integer, ArrayList<String>>> sections;
    public String text;

    //==========================================================================
    public boolean hasText, enabled;

    //--------------------------------------------------------------------------
    {
        sections = new EnumMap<>(Section.class);
        sections.put(Section.TITLE, new HashMap<Integer, ArrayList<String>>());
        sections.put(Section.SUBTITLE,
            new HashMap<Integer, ArrayList<String>>());
        sections.put(Section.DESCRIPTION,
            new HashMap<Integer, ArrayList<String>>());
        sections.put(Section.DETAILS,
            new HashMap<Integer, ArrayList<String>>());
        // Labels start out enabled; hasText starts false until setText is called.
        enabled = true;
    }

    //--------------------------------------------------------------------------
    public final void addTitle(int order, String line) {
        // Lines added under the same order key build up in call order, e.g. addTitle(1, "a") then
        // addTitle(1, "b") gives key 1 → [a, b].
        Map<Integer, ArrayList<String>> lines = sections.get(Section.TITLE);
        ArrayList<String> lineList = lines.get(order);
        if (lineList == null) {
            lineList = new ArrayList<>();
        }
        lineList.add(line);
        lines.put(order, lineList);
        sections.put(Section.TITLE, lines);
    }

    //--------------------------------------------------------------------------
    public final void addDescription(int order, String line) {
        Map<Integer, ArrayList<String>> lines =
            sections.get(Section.DESCRIPTION);
        ArrayList<String> lineList = lines.get(order);
        if (lineList == null) {
            lineList = new ArrayList<>();
        }
        lineList.add(line);
        lines.put(order, lineList);
        sections.put(Section.DESCRIPTION, lines);
    }

    //--------------------------------------------------------------------------
    public final void addDetail(int order, String line) {
        Map<Integer, ArrayList<String>> lines = sections.get(Section.DETAILS);
        ArrayList<String> lineList = lines.get(order);
        if (lineList == null) {
            lineList = new ArrayList<>();
        }
        lineList.add(line);
        lines.put(order, lineList);
        sections.put(Section.DETAILS, lines);
    }

    //--------------------------------------------------------------------------
    public final void setText(String text) {
        // A null text throws NullPointerException here, before the field is set. An empty string
        // stores the text but leaves hasText false.
        hasText = !text.isEmpty();
        this.text = text;
    }
}
//------------------------------------------------------------------------------
