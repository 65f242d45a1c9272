package com.selvozo.common.items;

import com.selvozo.common.json.DateStringFormatter;

/**
 * Phone call action
 *
 */
public final class PhoneCallAction extends BaseClip
{
    protected final int callType;
    
    public PhoneCallAction(long timeInMillis, 
                           String number,
                           String duration, 
                           String name, 
                           int callType,
                           DateStringFormatter dateStringFormatter)
    {
        super(timeInMillis, dateStringFormatter);
        
        attributes.put("number", number);
        attributes.put("name", name);
        attributes.put("duration", duration);
        // The call type is kept both as a string attribute for the JSON and as the int field.
        attributes.put("calltype", Integer.toString(callType));

        this.callType = callType;


        // Only call type 1 counts as outgoing; every other value, known or not, fills the from
        // attributes.
        boolean outgoing = this.callType == 1;
        if (outgoing)
        {
            attributes.put("toName", name);
            attributes.put("toNumber", number);
        }
        else
        {
            attributes.put("fromName", name);
            attributes.put("fromNumber", number);
        }
    }
    
    public final int getCallType() { return callType; }

    public final String getNumber()
    {
        return attributes.get("number");
    }

    public final String getDuration()
    {
        return attributes.get("duration");
    }

    public final String getName()
    {
        return attributes.get("name");
    }

    /**
     * Fixed type; no "type" attribute is put for phone calls, so the JSON has no type key.
     */
    @Override
    public final String getType()
    {
        return "PHONE_CALL";
    }

    @Override
    public final String getContent()
    {
        return getNumber();
    }
    
    @Override
    public final String getTitle()
    {
        return "";
    }
}
