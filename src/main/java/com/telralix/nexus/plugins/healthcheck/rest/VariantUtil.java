/*
 * Builds the fixed list of media types a web content resource can answer with: HTML, CSS, two
 * JavaScript types, PNG images and JSON.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import java.util.Arrays;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.resource.Variant;

public class VariantUtil
{
    public static List<Variant> getWebappVariants()
    {
        return Arrays.asList( new Variant( MediaType.TEXT_HTML ), new Variant( MediaType.TEXT_CSS ), new Variant(
            MediaType.TEXT_JAVASCRIPT ), new Variant( MediaType.IMAGE_PNG ), new Variant(
            MediaType.APPLICATION_JAVASCRIPT ), new Variant( MediaType.APPLICATION_JSON ) );
    }

}
