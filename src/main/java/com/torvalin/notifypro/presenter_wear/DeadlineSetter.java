/*
 * Single-method callback that hands a wall-clock time in milliseconds to its implementer.
 */
package com.torvalin.notifypro.presenter_wear;

interface DeadlineSetter {

    public void setDeadline(long time);
}
