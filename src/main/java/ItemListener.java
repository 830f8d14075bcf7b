/**
 * Receives what an HttpFetcher reports: 0 started, 1 done, 2 progress
 * (value: percent), 3 failed, 4 pause after the fetch.
 */
public interface ItemListener {
	void onEvent(int event, int value);
}
