package com.pelbevio.mpelib.costestimate;

/**
 * Declares an empty package-private class with no fields or methods.
 */
class CostEstimateMarker {
}
