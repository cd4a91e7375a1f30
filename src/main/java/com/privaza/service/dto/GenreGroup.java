package com.privaza.service.dto;

/** The radio of a genre. */
public class GenreGroup extends Radiostation {
}
