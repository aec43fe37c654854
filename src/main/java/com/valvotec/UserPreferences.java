/*
 * Reads values from the app's default SharedPreferences, with keys given either as strings or as
 * string resource ids that are resolved through AxLoggerApplication's context. A missing string
 * comes back as an empty string and a missing boolean as false. PossiblyInitializeFromResource
 * walks the packaged preferences XML and writes each preference's defaultValue only for keys not
 * yet stored. It can therefore be called repeatedly without overwriting values the user has
 * already set.
 */
package com.valvotec;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserPreferences
{
    public static String getString(String key)
    {
        SharedPreferences sp = getPrefs();
        return sp.getString(key, "");
    }

    /**
     * Resolves the resource id to its key text, then does the same lookup as the string overload.
     */
    public static String getString(int id)
    {
        return getString(AxLoggerApplication.getAppContext().getString(id));
    }

    public static boolean getBool(int id)
    {
        return getBool(AxLoggerApplication.getAppContext().getString(id));
    }

    public static boolean getBool(String key)
    {
        SharedPreferences sp = getPrefs();
        return sp.getBoolean(key, false);
    }

    public static SharedPreferences getPrefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(AxLoggerApplication.getAppContext());
    }

    // Look down in the res\xml\preferences.xml.  This method will attempt
    // to parse that resource and to create preference variables initialized
    // from that file.  This method will only do that when the preference
    // value doesn't exist; therefore, call this method when it might be
    // possible to create a preference item that doesn't exist.
    public static void PossiblyInitializeFromResource()
    {
        Context      ctx = AxLoggerApplication.getAppContext();
        SharedPreferences sp = getPrefs();
        XmlResourceParser xpp = null;
        int i, keyIndex, cnt;
        String key, val;

        try
        {
            // Opens the compiled XML inside the package by path; if it cannot be opened, the
            // IOException is caught below and nothing is written.
            xpp = ctx.getAssets().openXmlResourceParser("res/xml/preferences.xml");
            // All defaults go into one editor and are committed once, after the whole document is
            // parsed; a parser exception skips the commit, so no defaults from this pass are
            // stored.
            SharedPreferences.Editor e = sp.edit();
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    String tag_name = xpp.getName();
                    cnt = xpp.getAttributeCount();
                    // An element needs at least two attributes to hold both a key and a
                    // defaultValue, so elements with fewer are passed over.
                    if (cnt > 1)
                    {
                        keyIndex = -1;
                        key = null;
                        for (i = 0; i < cnt; i++)
                        {
                            String attrName = xpp.getAttributeName(i);
                            // The first attribute whose name ends in "key" is used as the key; the
                            // rest are not checked.
                            if (attrName.endsWith("key"))
                            {
                                keyIndex = i;
                                key = xpp.getAttributeValue(keyIndex);
                                break;
                            }
                        }
                        // Skip this element, but still advance the parser.
                        if (key == null)
                        {
                            eventType = xpp.next();
                            continue;
                        }

                        // The key attribute is read as a resource reference, so after dropping the
                        // leading "@" it must parse as an integer id, which is then resolved to
                        // the actual key text.
                        if (key.startsWith("@"))
                        {
                            key = key.substring(1);
                        }
                        int key_int = Integer.parseInt(key);
                        key = ctx.getString(key_int);
                        // An empty resolved key cannot name a preference, so the element is
                        // skipped and the parser advanced.
                        if (key == null || key.length() == 0)
                        {
                            eventType = xpp.next();
                            continue;
                        }
                        // Only keys absent from storage are seeded, which keeps any value the user
                        // has already chosen.
                        if (!sp.contains(key))
                        {
                            for (i = 0; i < cnt; i++)
                            {
                                String attrName = xpp.getAttributeName(i);
                                if (attrName.endsWith("defaultValue"))
                                {
                                    // The tag name decides the stored type: CheckBoxPreference
                                    // stores a boolean, while EditTextPreference and
                                    // ListPreference store strings; a defaultValue on any other
                                    // tag is ignored.
                                    if ("CheckBoxPreference".equals(tag_name))
                                    {
                                        // Falls back to false if the attribute cannot be read as a
                                        // boolean.
                                        boolean val_bool = xpp.getAttributeBooleanValue(i, false);
                                        e.putBoolean(key, val_bool);
                                    }
                                    else if ("EditTextPreference".equals(tag_name))
                                    {
                                        val = xpp.getAttributeValue(i);
                                        e.putString(key, val);
                                    }
                                    else if ("ListPreference".equals(tag_name))
                                    {
                                        val = xpp.getAttributeValue(i);
                                        e.putString(key, val);
                                    }
                                }
                            }
                        }
                    }
                }

                eventType = xpp.next();
            }
            // commit writes synchronously, so the defaults are visible to the getters as soon as
            // this method returns.
            e.commit();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        catch (XmlPullParserException x)
        {
            x.printStackTrace();
        }
        finally
        {
            // Closes the parser on success and on both caught exceptions.
            if (xpp != null)
                xpp.close();
        }
    }
}
