package net.hockeyapp.android.a;

import net.hockeyapp.android.c.c_2;

/**
 * Stands in for the crash reporter's SDK (crash reports, beta updates, usage tracking), which can't be had here: what a download task (c_2) comes to: a(task) it succeeded,
 * a(task, retry) it failed.
 */
public interface a_2 {
    void a(c_2 task);

    void a(c_2 task, Boolean retry);
}
