package com.privaza.service.dto;

/** A performer of a favourite track. */
public class FavPerformer extends PerformerJson {
}
