package com.cydavel.ccreading.reader.data;

/**
 * One reward given to a book. The details screen only keeps a list of these; no field is read.
 */
public class RewardRecord {
}
