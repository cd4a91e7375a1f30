package com.privaza.service.dto;

/** A performer of a favourite album. */
public class AlbumPerformer extends PerformerJson {
}
