package opl.tnt.donate.util.ttcchecker;

/**
 * Categories of mismatch that an Integrity carries; the checker's default valid report uses
 * NOTHING.
 */
public enum Incorrectness
{
	DIRECTION,
	STOP,
    DIRTAG_TO_STOPS,
    NULL,
    NOTHING

}
