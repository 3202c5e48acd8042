package cse.common.metric;

/**
 * The end of one tracked request.
 */
public interface Tracker {

  void complete(int status);
}
