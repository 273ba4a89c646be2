package cache;

/**
 * Keys of the cached queries; name() is what the query table stores, sometimes followed by
 * "#" and the search arguments.
 */
public enum QueryKey {
    GET_ALL_JOBS,
    GET_JOB_HISTORY,
    GET_FAVORITE_PRINTERS,
    GET_PRINTERS_BY_SITE,
    SEARCH_FOR_PRINTERS,
    GET_PRINTER_BY_ID,
    GET_PRINTER_STATUS_BY_ID,
    GET_PRINTERS_IN_RANGE,
    GET_SITE_BY_ID,
    GET_FAVORITE_SITES
}
