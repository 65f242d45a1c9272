package com.selvozo.common.items;

import com.selvozo.common.json.DateStringFormatter;

/**
 * SMS clip
 */
public final class SmsAction extends BaseClip
{
    public SmsAction(long timeInMillis, String rawContact, String rawMessage, String rawNumber, int type, DateStringFormatter dateStringFormatter)
    {
        super(timeInMillis, dateStringFormatter);

        final String message = com.google.common.base.Strings.nullToEmpty(rawMessage);
        final String number = com.google.common.base.Strings.nullToEmpty(rawNumber);
        final String contact = com.google.common.base.Strings.nullToEmpty(rawContact);

        attributes.put("type", "SMS");
        // The type is kept only as a string attribute. getSmsType parses it back, so it must stay
        // a decimal integer string.
        attributes.put("SMS Type", Integer.toString(type));
        attributes.put("message", message);
        attributes.put("name", contact);
        attributes.put("number", number);

        // Types 1 and 3 count as outgoing and 2 as incoming. Any other type sets neither the to
        // nor the from attributes.
        boolean outgoing = getSmsType() == 1 ||
                getSmsType() == 3;
        if (outgoing)
        {
            attributes.put("toName", contact);
            attributes.put("toNumber", number);
        }
        else
        {
            boolean incoming = getSmsType() == 2;
            if (incoming)
            {
                attributes.put("fromName", contact);
                attributes.put("fromNumber", number);
            }
        }
    }

    public final String getName()
    {
        return attributes.get("name");
    }

    public final String getNumber()
    {
        return attributes.get("number");
    }

    public final String getMessage()
    {
        return attributes.get("message");
    }

    @Override
    public final String getContent()
    {
        return getMessage();
    }

    @Override
    public final String getTitle()
    {
        return "";
    }

    /**
     * Fixed to "SMS", matching the type attribute put in the constructor.
     */
    @Override
    public final String getType()
    {
        return "SMS";
    }

    public final int getSmsType()
    {
        return Integer.parseInt(attributes.get("SMS Type"));
    }
}
