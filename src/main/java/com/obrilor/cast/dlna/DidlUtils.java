/*
 * Moves DIDL-Lite metadata into Android Intents and Bundles under fixed string keys such as TITLE,
 * PROTOCOLINFO, URL, ARTIST, ALBUM and ALBUMARTURI. The two parse methods run jupnp's DIDLParser
 * over the XML and walk every item. copyIntentExtrasToBundle then carries Intent extras into a
 * Bundle, and getUrl and getTitle read the values back out. Readers rely on these key strings
 * matching those the writers use.
 */
package com.obrilor.cast.dlna;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.Item;

public class DidlUtils {
    public static void putDidlMetadataIntoIntent(String metadata, Intent intent) {
        // Null or empty metadata leaves the intent untouched.
        if (metadata != null && metadata.length() > 0) {
            DIDLParser didlParser = new DIDLParser();
            List<Item> ditems;
            try {
                DIDLContent content = didlParser.parse(metadata);
                ditems = content.getItems();
            } catch (Exception e) {
                e.printStackTrace();
                ditems = null;
            }

            if (ditems != null && ditems.size() > 0)   {
                // Each item writes to the same keys. With two items titled "A" and "B", TITLE ends
                // as "B", and PROTOCOLINFO keeps the last resource of the last item.
                for (Item currentItem : ditems) {
                    String title = currentItem.getTitle();
                    if (title != null) {
                        intent.putExtra("TITLE" , title);
                    }
                    List<Res> resources = currentItem.getResources();
                    if (resources!=null) {
                        for (Res currentResource: resources)  {
                            intent.putExtra("PROTOCOLINFO", currentResource.getProtocolInfo().toString());
                        }
                    }

                }
            }
        }
    }

    public static void copyIntentExtrasToBundle(Bundle  meta, Intent intent)
    {

        String title = intent.getStringExtra("TITLE");
        String protocolinfo = intent.getStringExtra("PROTOCOLINFO");
        String url =  intent.getStringExtra("URL");

        // Title and protocol info are copied only when non-empty, but the URL is copied even when
        // it is an empty string.
        if (title != null && title.length() > 0)
            meta.putString("TITLE", title);

        if (protocolinfo != null && protocolinfo.length() > 0)
            meta.putString("PROTOCOLINFO", protocolinfo);

        if (url != null)
            meta.putString("URL",url );
    }

    public static void parseDidlIntoBundle(String metadata, Bundle  meta)
    {
        // Same parse and failure handling as putDidlMetadataIntoIntent, but the results go into
        // the Bundle and include artist, album and album-art properties.
        if (metadata != null && metadata.length() > 0) {
            DIDLParser didlParser = new DIDLParser();
            List<Item> ditems;
            try {
                DIDLContent content = didlParser.parse(metadata);
                ditems = content.getItems();
            } catch (Exception e) {
                e.printStackTrace();
                ditems = null;
            }

            if (ditems != null && ditems.size() > 0)
            {

                for (Item currentItem : ditems)
                {
                    String title = currentItem.getTitle();
                    if (title != null)
                    {
                        meta.putString("TITLE", title);
                    }

                    // Do the artist, album and album art separately  as they are properties too.
                    List<DIDLObject.Property<?>> properties = currentItem.getProperties();
                    if (properties !=null) {
                        for (DIDLObject.Property<?> currentProperty: properties) {
                            String pname = currentProperty.getDescriptorName();
                            // The value is turned into a string for every property, before its
                            // name is checked.
                            String pvalue = currentProperty.getValue().toString();
                            // Names are matched after trimming and are case-sensitive, so for
                            // example "Artist" is not copied.
                            if (pname!=null && pname.trim().equals("artist")) {
                                meta.putString("ARTIST", pvalue);
                            } else if (pname!=null && pname.trim().equals("album")) {
                                meta.putString("ALBUM", pvalue);
                            } else if (pname!=null && pname.trim().equals("albumArtURI")) {
                                meta.putString("ALBUMARTURI", pvalue);
                            }
                        }
                    }
                    List<Res> resources = currentItem.getResources();
                    if (resources!=null) {
                        for (Res currentResource: resources)  {
                            // The last resource overwrites earlier ones, so only one protocol info
                            // survives per Bundle.
                            meta.putString("PROTOCOLINFO", currentResource.getProtocolInfo().toString());
                        }
                    }
                }
            }
        }
    }

    public static String getUrl(Bundle meta){
        // Returns null when no URL was stored.
        return meta.getString("URL");
    }

    public static String getTitle(Bundle meta) {
        return meta.getString("TITLE");
    }
}
