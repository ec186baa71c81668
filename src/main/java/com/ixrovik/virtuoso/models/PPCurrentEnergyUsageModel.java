package com.ixrovik.virtuoso.models;

/**
 * The current energy use of the location, as the devices screen keeps it.
 */
public class PPCurrentEnergyUsageModel
{
}
