/*
 * Gathers a network's manifest problems as Reports and raises them together: checkPermission reads
 * the app's requested permissions from PackageManager, and a permission that is absent, or a
 * package lookup that fails, adds a report. checkActivity adds one report if the activity is not
 * declared, otherwise one per attribute that hasAttribute rejects; every configChanges name must
 * be known and set, and a theme reference is resolved with getIdentifier and compared to the
 * activity's theme. addReport appends reports from other checks. Call validate after the checks:
 * with no reports it returns, else it throws one PermissionException listing them under the
 * network's name; reports are never cleared.
 */
package com.bribetra.sdk.util.manifest;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bribetra.sdk.common.exception.PermissionException;
import com.bribetra.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: checks the app's manifest for what a network
 * needs (permissions, an activity with given attributes, and what a network checks itself: addReport) and reports
 * every problem found at once (validate).
 * applicationInfo is the app's, with its meta-data; null if it can't be read.
 */
public class PermissionChecker {
    /**
     * The android:configChanges names the checks know, with their flags.
     */
    private static final Map<String, Integer> CONFIG_FLAGS = new HashMap<String, Integer>();
    static {
        CONFIG_FLAGS.put("keyboard", ActivityInfo.CONFIG_KEYBOARD);
        CONFIG_FLAGS.put("keyboardHidden", ActivityInfo.CONFIG_KEYBOARD_HIDDEN);
        CONFIG_FLAGS.put("orientation", ActivityInfo.CONFIG_ORIENTATION);
        CONFIG_FLAGS.put("screenLayout", ActivityInfo.CONFIG_SCREEN_LAYOUT);
        CONFIG_FLAGS.put("uiMode", ActivityInfo.CONFIG_UI_MODE);
        CONFIG_FLAGS.put("screenSize", ActivityInfo.CONFIG_SCREEN_SIZE);
        CONFIG_FLAGS.put("smallestScreenSize", ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE);
    }

    public ApplicationInfo applicationInfo;

    private final String myNetwork;
    private final Context myContext;
    private final List<Report> myReports = new ArrayList<Report>();

    public PermissionChecker(String network, Context context) {
        myNetwork = network;
        myContext = context;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("PermissionChecker", e);
        }
    }

    public void checkPermission(String permission) {
        String[] requested = null;
        try {
            PackageInfo info = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            requested = info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("PermissionChecker.checkPermission", e);
        }
        if (requested != null && Arrays.asList(requested).contains(permission)) return;
        Report report = new Report();
        report.setProblem("Missing permission '%s'", permission);
        report.addSolution("Add <uses-permission android:name=\"%s\" /> in your AndroidManifest.xml", permission);
        myReports.add(report);
    }

    /**
     * attributes: "android:configChanges" (names joined by '|', all of them needed) and "android:theme" (a resource
     * reference such as "@android:style/Theme.Translucent").
     */
    public void checkActivity(String name, HashMap<String, String> attributes) {
        ActivityInfo info;
        try {
            info = myContext.getPackageManager().getActivityInfo(new ComponentName(myContext.getPackageName(), name), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Report report = new Report();
            report.setProblem("Missing activity '%s'", name);
            report.addSolution("Declare <activity android:name=\"%s\" /> in <application> of your AndroidManifest.xml", name);
            myReports.add(report);
            return;
        }
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            if (!hasAttribute(info, attribute.getKey(), attribute.getValue())) {
                Report report = new Report();
                report.setProblem("Activity '%s' lacks %s=\"%s\"", name, attribute.getKey(), attribute.getValue());
                report.addSolution("Set %s=\"%s\" on the activity in your AndroidManifest.xml", attribute.getKey(), attribute.getValue());
                myReports.add(report);
            }
        }
    }

    /**
     * A problem that the network's own check found, reported with the others.
     */
    public void addReport(Report report) {
        myReports.add(report);
    }

    public void validate() throws PermissionException {
        if (myReports.isEmpty()) return;
        StringBuilder text = new StringBuilder(myNetwork + ": the manifest is not ready");
        for (Report report : myReports) {
            text.append("\n").append(report);
        }
        throw new PermissionException(text.toString());
    }

    private boolean hasAttribute(ActivityInfo info, String attribute, String value) {
        if ("android:configChanges".equals(attribute)) {
            for (String config : value.split("\\|")) {
                Integer flag = CONFIG_FLAGS.get(config);
                if (flag == null || (info.configChanges & flag) == 0) return false;
            }
            return true;
        }
        if ("android:theme".equals(attribute)) {
            // "@package:type/name"
            String reference = value.substring(1);
            int colon = reference.indexOf(':');
            int slash = reference.indexOf('/');
            String packageName = colon < 0 ? myContext.getPackageName() : reference.substring(0, colon);
            String type = reference.substring(colon + 1, slash);
            int id = myContext.getResources().getIdentifier(reference.substring(slash + 1), type, packageName);
            return id != 0 && info.getThemeResource() == id;
        }
        return false;
    }

    /**
     * One problem, with the ways to solve it.
     */
    public static class Report {
        private String myProblem;
        private final List<String> mySolutions = new ArrayList<String>();

        public void setProblem(String format, Object... args) {
            myProblem = String.format(format, args);
        }

        public void addSolution(String format, Object... args) {
            mySolutions.add(String.format(format, args));
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(myProblem);
            for (String solution : mySolutions) {
                text.append("\n  - ").append(solution);
            }
            return text.toString();
        }
    }
}
