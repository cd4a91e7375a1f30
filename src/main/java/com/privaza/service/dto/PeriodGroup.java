package com.privaza.service.dto;

/** The radio of a period. */
public class PeriodGroup extends Radiostation {
}
