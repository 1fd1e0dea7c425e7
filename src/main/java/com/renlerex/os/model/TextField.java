package com.renlerex.os.model;

import lombok.Data;

/**
 * A text in one language.
 */
@Data
public class TextField
{
    private Language language;
    private String text;
}
