package com.renlerex.os.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * An external (BCF) server of the user's account, with its OAuth client.
 */
@Data
public class ExternalServer
{
    private String name;
    private String url;
    private String clientId;
    private String clientSecret;
    private List<String> scopes = new ArrayList<>();
}
