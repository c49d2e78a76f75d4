/*
 * Models one direction of a transit route: its title, tag and name, the stop tags it serves as a
 * list and as a raw comma-separated string, and the Stop objects loaded for it. Stop objects come
 * from Util.dh, looked up by title and route tag, and can be reordered to follow strRawStops, so
 * strRawStops should be set before setObjStops. Static helpers extract a direction letter from a
 * direction tag and rewrite direction captions by shortening, expanding, comparing or toggling a
 * repeated leading word.
 */
package opl.tnt.donate.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opl.tnt.donate.util.Util;

public class Direction {

    private static final String EAST = "East";
    private static final String NORTH= "North";
    private static final String WEST = "West";
    private static final String SOUTH = "South";
    private static final String END=" End";
    private String title = "";
    private String tag ="";
    private String name ="";
    private ArrayList <String>strStops = new ArrayList<>();
    private  ArrayList<Stop>  objStops = new ArrayList<Stop>();
    private String routeTag ="";
    private String strRawStops = "";
    private String useForUI = "";


    public Direction() {

    }

    /**
     * The title is reused as tag and name until the setters change them.
     */
    public Direction(String title, String routeName) {
        super();
        this.title = title;
        this.tag = title;
        this.name = title;
        this.strStops = new ArrayList<>();
        this.objStops = new ArrayList<Stop>();
        this.routeTag = routeName;
        this.strRawStops = "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    /**
     * The clone shares the same strStops list, so adding a stop to one adds it to both. objStops
     * and strRawStops are not carried over and keep their empty defaults.
     */
    public Direction copy() {
        Direction clone = new Direction();
        clone.name = this.name;
        clone.tag = this.tag;
        clone.title = this.title;
        clone.routeTag = this.routeTag;
        clone.strStops = this.strStops;
        clone.useForUI = this.useForUI;
        return clone;
    }


    public void setStops(ArrayList<String> strStops) {
        this.strStops = strStops;
    }

    public ArrayList<String> getStops() {
        return strStops;
    }

    public int getSizeOfStops() {
        return strStops.size();
    }

    /**
     * Joins stop tags with commas and drops the trailing one: ["a","b"] becomes "a,b", and an
     * empty list gives "".
     */
    public String getStopsAsString() {

        Iterator<String> itr = strStops.iterator();

        String strVal = "";
        String strVal2;
        while (itr.hasNext()) {
            strVal += itr.next() + ",";
        }
        if (strVal.isEmpty()) {
            return strVal;
        }
        strVal2 = strVal.substring(strVal.length() - 1);
        if (strVal2.equalsIgnoreCase(",")) {
            strVal = strVal.substring(0, strVal.length() - 1);
        }
        return strVal;
    }

    public void addStop(String strStop) {
        strStops.add(strStop);
    }
    public void setRouteTag(String routeTag)
    {
        this.routeTag = routeTag;
    }
    public String getRouteTag()
    {
        return routeTag;
    }
    /**
     * When shortDirection is true, the database order is kept as returned and cast to ArrayList,
     * so selectAllStopsInDirection must return an ArrayList in that case. When it is false, the
     * stops are reordered and filtered by strRawStops.
     */
    public void setObjStops(String rawStops, boolean shortDirection)
    {
        List <Stop> tmpStop = Util.dh.selectAllStopsInDirection(title, routeTag);
        if(!shortDirection)
            this.objStops = filterStopsBasedOnTags(tmpStop);
        else
            this.objStops = (ArrayList<Stop>) tmpStop;
    }

    /**
     * The result follows the order of tags in strRawStops, and tags with no matching stop are
     * skipped. Each match is removed from the passed list, which is changed in place, so a tag
     * listed twice picks up the next stop with the same tag, if there is one.
     */
    private ArrayList<Stop> filterStopsBasedOnTags(List<Stop> stops) {

        ArrayList<Stop> filteredStop = new ArrayList<>();
        String[]arrayStops = strRawStops.split(",");
        for(String stopTag: arrayStops)
        {

            int len = stops.size();
            for(int i=0; i<len; i++)
            {
                Stop stop = stops.get(i);
                if(stopTag.compareTo(stop.getTag()) == 0)
                {
                    filteredStop.add(stop);
                    stops.remove(i);
                    break;
                }
            }
        }
        return filteredStop;
    }

    /**
     * Any title without "west" or "east" in it, ignoring case, is treated as north-south.
     */
    public String[] getPairDirection()
    {
        String[] strDir = new String[2];
        if (!(title.toLowerCase().contains(WEST.toLowerCase()))&&!(title.toLowerCase().contains(EAST.toLowerCase())))
        {
            strDir[0] = NORTH;
            strDir[1] = SOUTH;
        }

        else
        {
            strDir[0] = EAST;
            strDir[1] = WEST;
        }

        return strDir;
    }

    /**
     * Splitting an empty raw string yields one empty element, not zero.
     */
    public String[] getStopsAsArray()
    {
        String[]arrayStops = strRawStops.split(",");
        return arrayStops;
    }
    public void setObjStops(ArrayList<Stop> objStops)
    {
        this.objStops = objStops;
    }
    public ArrayList<Stop> getObjStops()
    {
        return objStops;
    }

    public void setStrRawStops(String strRawStops)
    {
        this.strRawStops = strRawStops;
    }
    public String getStrRawStops()
    {
        return strRawStops;
    }

    /**
     * The letter sits routetag.length()+1 characters after the last underscore of the tag. With
     * tag "x_504A", route "504" and name "504 East", the index is 1+3+1=5, which gives "a". The
     * character after "504" in the name is a space, so the result is "504a East". A letter "s", a
     * tag too short for that index or a letter already in place returns the name unchanged.
     */
    public static String AddRouteLetterInDirectionsName(String strTags, String strName, String routetag)
    {
        int routeTagLen = routetag.length();
        int localTagLen = strTags.length();
        int indexOfRouteLetter = strTags.lastIndexOf("_")+routeTagLen+1;
        String routeLetter;
        if (localTagLen>indexOfRouteLetter) //Fetch the direction letter from the tag
        {
            // Lower-casing makes both "S" and "s" count as south here.
            routeLetter = Character.toString(strTags.charAt(indexOfRouteLetter)).toLowerCase();
            //Eliminate South in bus direction
            if (routeLetter.compareTo("s")==0)
            {
                return strName;
            }

            int indexForDash = strName.indexOf(routetag)+routeTagLen;
            String compare = Character.toString(strName.charAt(indexForDash)).toLowerCase();
            if (compare.compareTo(routeLetter)!=0) //Add the letter only if it is not already there
            {
                StringBuffer stringBuffer = new StringBuffer(strName);
                strName = stringBuffer.insert(indexForDash,routeLetter).toString();

            }

        }


        return strName;
    }
    /**
     * Uses the same index as AddRouteLetterInDirectionsName but keeps the case, so "x_504A" with
     * "504" gives "A". It returns "" only for an upper-case "S", a tag too short for the index, or
     * any exception such as a null argument.
     */
    public static String GetLetter(String strTags, String routetag)
    {
        try
        {
            int routeTagLen = routetag.length();
            int localTagLen = strTags.length();
            int indexOfRouteLetter = strTags.lastIndexOf("_")+routeTagLen+1;
            String routeLetter="";

            if (localTagLen>indexOfRouteLetter)
                routeLetter = (Character.toString(strTags.charAt(indexOfRouteLetter)));
            //Eliminate South in bus direction
            if ((routeLetter.compareTo("S")==0)||(localTagLen<=indexOfRouteLetter))
                return "";
            return (routeLetter);
        }
        catch (Exception e)
        {
            return "";
        }
    }
    //Shorten TTC direction description

    public static String shortenDir(String strDir)
    {
        try {
            strDir = strDir.replace("towards", "to");
            strDir = strDir.replace("Station", "Stn");
        }

        catch(Exception e)
        {

        }
        return strDir;

    }
    public  void setUseForUI(String flag) {
         this.useForUI = flag;
    }

    public String getUseForUI() {
        return useForUI;
    }

    /**
     * Only the exact titles "West", "East" and "North" map to their opposite. Every other non-null
     * title, including "South", gives "North", and null gives "?".
     */
    public String getOppositeShortDir()
    {
        String ret="?";
        if (title != null)
        {
            if (title.equals(WEST))
                ret = EAST;
            else if (title.equals(EAST))
                ret = WEST;
            else if (title.equals(NORTH))
                ret = SOUTH;
            else
                ret =NORTH;
        }

        return ret;
    }
    /**
     * Removes the first word of str1 followed by " -" from both strings before a case-insensitive
     * comparison, so "504 - East" equals "East". Returns true when either argument is null.
     */
    public static boolean areDirEqual (String str1, String str2)
    {
        boolean areEqual = true;
        if (str1!= null && str2!= null)
        {
            str1=str1.trim();
            //Exception for split variables
            String[] mSplit = str1.split(" ");
            if (mSplit.length>0)
            {
                String removeSection = mSplit[0]+" -";
                str1= str1.replace(removeSection,"");
                str1 = str1.trim();
                str2 = str2.replace(removeSection,"");
                str2 = str2.trim();

                areEqual = str1.equalsIgnoreCase(str2);
            }

        }

        return areEqual;
    }
    /**
     * Not the exact inverse of shortenDir: only "to" with spaces on both sides is expanded. Null
     * input is not guarded.
     */
    public static  String Expand (String str1)
    {
        str1 = str1.replace(" to "," towards ");
        str1 = str1.replace("Stn", "Station");
        return str1;
    }
    /**
     * Toggles a duplicated leading word. The first word plus " -" is compiled as a regex and its
     * matches are counted. One match prepends it again, so "504 - East" becomes "504 - 504 -
     * East"; two matches remove the first "504 - " and turn it back. Any other count leaves the
     * string as is, and null gives "".
     */
    public static String SwitchDirectionFormat (String str1)
    {
        if (str1 == null)
            return "";
        String searchStr;

        str1=str1.trim();
        //Exception for split variables
        String[] mSplit = str1.split(" ");
        if (mSplit.length>0)
        {
            String removeSection = mSplit[0];
            int count=0;
            searchStr= removeSection+" -";
            Pattern p = Pattern.compile(searchStr);
            Matcher m = p.matcher(str1);
            while (m.find()) {
                count++;
            }
            if (count==1)
                str1 = removeSection+" - "+str1;
            else if (count==2)
            {
                searchStr= removeSection+" - ";
                str1 = str1.replaceFirst(searchStr,"");
            }

        }
        return str1;

    }

    /**
     * An empty strRawStops still counts as 1, since splitting it yields one empty element.
     */
    public int getNumStops()
    {
        int numStops;
        String[] splitArray = strRawStops.split(",");
        numStops = splitArray.length;
        return numStops;
    }
}
