/*
 * Plain holder for one gap closure request: an on/off flag, anchor indices and IDs, and a
 * threshold.
 */
package ca.ualberta.cs.pepmake;

public class GapClosureParameters
{
    boolean close_gap;
    int N_anchor_res_index;
    int C_anchor_res_index;
    int N_anchor_res_id;
    int C_anchor_res_id;
    double max_threshold;
}
