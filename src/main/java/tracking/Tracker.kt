/*
 * Declares an empty marker interface and a default class that implements it.
 */
package tracking

interface Tracker

class DefaultTracker : Tracker
