/*
 * Reads a manifest XML file with a pull parser, in several separate passes. Each public method
 * reopens the file, requires a root manifest element and picks out one kind of child: the meta
 * block, tracker definitions, the tour or the environments. Private readers work down the element
 * tree. They turn attributes into items, trackers, targets, UI elements and tour commands, fetch
 * referenced files through the cache manager and register loaded content with it. The cache
 * manager, resources, text handler and label map are held in fields set by each public call.
 * Labels stored while reading environments are what tour commands and event triggers look up, so
 * an element must be labelled before it is referenced.
 */
package uk.ac.alnerio.daro.core.manifest;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.util.URIUtil;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.ac.alnerio.daro.core.data.CacheManager;
import uk.ac.alnerio.daro.core.manifest.DAROItem.ItemType;
import uk.ac.alnerio.daro.core.manifest.DAROItem.ServerType;
import uk.ac.alnerio.daro.core.manifest.StateContainer.InvalidStateException;
import uk.ac.alnerio.daro.core.manifest.StateContainer.UIStateEvent;
import uk.ac.alnerio.daro.core.manifest.Tour.Chapter;
import uk.ac.alnerio.daro.core.manifest.Tour.ClearSubCommand;
import uk.ac.alnerio.daro.core.manifest.Tour.Command;
import uk.ac.alnerio.daro.core.manifest.Tour.SetGeometryCommand;
import uk.ac.alnerio.daro.core.manifest.Tour.SetStateCommand;
import uk.ac.alnerio.daro.core.manifest.Tour.SetSubCommand;
import uk.ac.alnerio.daro.core.manifest.Tour.WaitCommand;
import uk.ac.alnerio.daro.plugin.renderer.MBitmap;
import uk.ac.alnerio.daro.plugin.renderer.TextHandler;

public class ManifestXMLParser {
 /**
  * Used as the namespace in every require call. A null namespace is not checked, so elements match
  * by name alone, which fits namespace processing being switched off on each parser.
  */
 private static final String ns = null;
 /**
  * Resources handed to predefined buttons, galleries and video player containers. Only
  * parseForEnvironments sets this field; other calls leave whatever an earlier call stored.
  */
 private Resources mRes = null;
 /**
  * Text handler given to setSub and clearSub commands. Only parseForTour sets it.
  */
 private TextHandler th = null;
 /**
  * Label-to-element map shared by the readers. Content readers add labelled elements and throw on
  * a label already present; setState, setGeometry and eventTrigger look labels up.
  * parseForEnvironments and parseForTour replace it with the caller's map, so labels are written
  * to and read from that map.
  */
 private Map<String, UIElement> refs = new HashMap<String, UIElement>();
 /**
  * Cache manager used to fetch every referenced file and to register loaded content. Each public
  * method sets it before parsing because the private readers call it directly.
  */
 private CacheManager cm = null;
 Map<String, Integer> m;

 /**
  * Collects the item id and type from the root element, exactly one meta block, and the set of
  * declared tracker types. Example: two tracker elements without a type both default to
  * daro.tracker.raw, so the second fails the set add and the parse throws. When no tracker is
  * declared, the returned set holds only daro.tracker.vuforia.
  */
 public DAROItem parseForMeta(File manifest, CacheManager cm) throws InvalidManifestXMLException, IOException {
     InputStream in = null;
	 this.cm = cm;
     try {
		 in = new FileInputStream(manifest);
         // A fresh parser and stream are built on every pass, so each public method reads the file
         // from the start.
         XmlPullParser parser = new MXParser();
         parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		 parser.setInput(in, null);
		 // nextTag moves past the prolog and whitespace to the first start tag; require then
		 // throws unless that element is named manifest.
		 parser.nextTag();
	     parser.require(XmlPullParser.START_TAG, ns, "manifest");
	     String tag = null;
	     DAROItem.ItemType itemType = DAROItem.ItemType.UNKNOWN;
	     // A missing id becomes the empty string rather than null.
	     tag = parser.getAttributeValue(null, "id");
		 if(tag == null) tag = "";
	     try{
	    	 // valueOf throws for a missing or unrecognised type attribute, and the catch falls
	    	 // back to UNKNOWN rather than failing the parse.
	    	 itemType = DAROItem.ItemType.valueOf(parser.getAttributeValue(null, "type"));
	     }catch(Exception e){
	    	 itemType = DAROItem.ItemType.UNKNOWN;
	     }
	     DAROItem meta = null;
	     Set<String> supported = new HashSet<String>();
	     String type;
	     // Walks only the direct children of manifest. Each child is either read by a helper or
	     // skipped whole, so the next END_TAG seen here is the closing manifest tag.
	     while (parser.next() != XmlPullParser.END_TAG) {
	         if (parser.getEventType() != XmlPullParser.START_TAG) {
	             continue;
	         }
	         String name = parser.getName();
	         if (name.equals("meta")){
	        	 if(meta == null){
	        		 meta = readMeta(parser, tag, itemType);
	        	 } else{
	        		 throw new XmlPullParserException("Line "+parser.getLineNumber()+": more than one meta block found!");
	        	 }
	         } else if(name.equals("tracker")){
	        	 type = parser.getAttributeValue(null, "type");
	        	 if(type == null) type = "daro.tracker.raw";
	        	 // Set.add returns false when the type is already present, which is how a
	        	 // duplicate is detected. The tracker's body is skipped because only its type
	        	 // matters for metadata.
	        	 if(supported.add(type)){
	        		 System.out.println(type+" added");
		        	 skip(parser);
	        	 }else{
	        		 throw new XmlPullParserException("Line "+parser.getLineNumber()+": duplicate tracker definition detected!");
	        	 }
	         } else {
	             skip(parser);
	         }
	     }
	     if(meta == null) {
	    	 throw new XmlPullParserException("Line "+parser.getLineNumber()+": no meta data found");
	     }
	     if(supported.isEmpty()){
	    	 supported.add("daro.tracker.vuforia");
	     }
		 // The file type is fixed for every manifest parsed here, whatever the root declares.
		 meta.fileType = "text/dxml";
	     meta.supportedTracker = supported;
		 return meta;
     } catch (XmlPullParserException xe) {
    	 throw new InvalidManifestXMLException(xe);
     } finally {
    	 if (in != null) {
    		 in.close();
    	 }
     }
 }
 
 /**
  * Returns the tracker whose type equals the requested one; readTracker returns null for the
  * others. When several trackers match, the last one wins because tracker is reassigned on each
  * match. Any other type with no match returns null.
  */
 public TrackerInfo parseForTracker(File manifest, CacheManager cm, String type) throws InvalidManifestXMLException, IOException {
     InputStream in = null;
	 this.cm = cm;
	 TrackerInfo tracker = null;
	 System.out.println("parseForTracker("+manifest+","+cm+","+type+")");
     try {
		 in = new FileInputStream(manifest);
         XmlPullParser parser = new MXParser();
         parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		 parser.setInput(in, null);
		 parser.nextTag();
	     parser.require(XmlPullParser.START_TAG, ns, "manifest");
	     while (parser.next() != XmlPullParser.END_TAG) {
	         if (parser.getEventType() != XmlPullParser.START_TAG) {
	             continue;
	         }
	         String name = parser.getName();
	         if (name.equals("tracker")){
	        	 System.out.println("possible candidate found");
	             TrackerInfo t = readTracker(parser, type);
	             if(t != null){
	            	 System.out.println("assigning tracker candidate: "+t);
	            	 tracker = t;
	             }
	         } else {
	             skip(parser);
	         }
	     }
     } catch (XmlPullParserException xe) {
    	 throw new InvalidManifestXMLException(xe);
     } finally {
    	 if (in != null) {
    		 in.close();
    	 }
     }
     // Fallback for the vuforia type when the manifest declares no matching tracker. It looks up
     // targets.zip through the cache manager and points the tracker at targets.xml inside it, or
     // throws IOException if the archive is not found. This runs after the stream has been closed.
     if(type.equals("daro.tracker.vuforia") && tracker == null){
    	 File trackerfile = cm.getFileArchive(URI.create("targets.zip"), -1, "zip");
    	 if(trackerfile == null) throw new IOException("Could not find xml tracker definition for 'vuforia'");
    	 else{
    		 tracker = new TrackerInfo(type);
    		 tracker.addDataFile(new File(trackerfile,"targets.xml").getAbsolutePath(), "xml_image");
    	 }
     }
	 System.out.println("parsing for tracker finished: "+tracker);
	 return tracker;
 }
 
 /**
  * Passes a null requested type, so readTracker never filters and every tracker element yields one
  * entry, in document order. A manifest without trackers gives an empty list.
  */
 public List<TrackerInfo> parseForTrackers(File manifest, CacheManager cm) throws InvalidManifestXMLException, IOException {
     InputStream in = null;
	 this.cm = cm;
     List<TrackerInfo> trackers = new ArrayList<TrackerInfo>();
     try {
		 in = new FileInputStream(manifest);
         XmlPullParser parser = new MXParser();
         parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		 parser.setInput(in, null);
		 parser.nextTag();
	     parser.require(XmlPullParser.START_TAG, ns, "manifest");
	     while (parser.next() != XmlPullParser.END_TAG) {
	         if (parser.getEventType() != XmlPullParser.START_TAG) {
	             continue;
	         }
	         String name = parser.getName();
	         if (name.equals("tracker")){
	        	 System.out.println("tracker found");
	             trackers.add(readTracker(parser, null));
	         } else {
	             skip(parser);
	         }
	     }
		 return trackers;
     } catch (XmlPullParserException xe) {
    	 throw new InvalidManifestXMLException(xe);
     } finally {
    	 if (in != null) {
    		 in.close();
    	 }
     }
 }
 
 /**
  * Returns the first tour child; any later tour elements are never read. Returns null when the
  * manifest has no tour. The finally block still closes the stream on the early return.
  */
 public Tour parseForTour(File manifest, CacheManager cacheManager, Map<String, UIElement> refMap, Handler handler, TextHandler textHandler) throws InvalidManifestXMLException, IOException {
     InputStream in = null;
	 // setState and setGeometry look up labels in refMap, so the map must already hold them, for
	 // example after parseForEnvironments filled the same map. Otherwise reading a command throws
	 // an unknown-reference error.
	 refs = refMap;
	 cm = cacheManager;
     th = textHandler;
     try {
		 in = new FileInputStream(manifest);
         XmlPullParser parser = new MXParser();
         parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		 parser.setInput(in, null);
		 parser.nextTag();
	     parser.require(XmlPullParser.START_TAG, ns, "manifest");
	     while (parser.next() != XmlPullParser.END_TAG) {
	         if (parser.getEventType() != XmlPullParser.START_TAG) {
	             continue;
	         }
	         String name = parser.getName();
	         if (name.equals("tour")){
	             return readTour(parser, handler);
	         } else {
	             skip(parser);
	         }
	     }
		 return null;
     } catch (XmlPullParserException xe) {
    	 throw new InvalidManifestXMLException(xe);
     } finally {
    	 if (in != null) {
    		 in.close();
    	 }
     }
 }

 
 /**
  * context may be null, in which case predefined buttons, galleries and video controls receive
  * null resources. Labels of parsed content are added to refMap.
  */
 public List<Environment> parseForEnvironments(File manifest, Context context, CacheManager cacheManager, Map<String, UIElement> refMap) throws InvalidManifestXMLException, IOException {
	 // All environments share this one map, so a label may appear only once across every
	 // environment of the manifest.
	 refs = refMap;
	 mRes = (context != null)? context.getResources() : null;
	 cm = cacheManager;
     InputStream in = null;
     List<Environment> envs = new ArrayList<Environment>();
     try {
		 in = new FileInputStream(manifest);
         XmlPullParser parser = new MXParser();
         parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		 parser.setInput(in, null);
		 parser.nextTag();
	     parser.require(XmlPullParser.START_TAG, ns, "manifest");
	     while (parser.next() != XmlPullParser.END_TAG) {
	         if (parser.getEventType() != XmlPullParser.START_TAG) {
	             continue;
	         }
	         String name = parser.getName();
	         if (name.equals("environment")){
	    		 // Environments are collected in document order; other child elements are skipped.
	    		 envs.add(readEnvironment(parser));
	         } else {
	             skip(parser);
	         }
	     }
         return envs;
     } catch (XmlPullParserException xe) {
    	 throw new InvalidManifestXMLException(xe);
     } finally {
    	 if (in != null) {
    		 in.close();
    	 }
     }
 	}

 
 /**
  * Builds one environment from its name attribute, which may be null, and its targets and contents
  * blocks. Several blocks of either kind are concatenated in document order.
  */
 private Environment readEnvironment(XmlPullParser parser) throws XmlPullParserException, IOException {
     List<Target> targets = new ArrayList<Target>();
     List<UIElement> content = new ArrayList<UIElement>();
     parser.require(XmlPullParser.START_TAG, ns, "environment");
     String envName = parser.getAttributeValue(null,"name");
     if (parser.getEventType() == XmlPullParser.END_TAG) return new Environment(envName, targets, content);
     while (parser.next() != XmlPullParser.END_TAG) {
         if (parser.getEventType() != XmlPullParser.START_TAG) {
             continue;
         }
         String name = parser.getName();
         if (name.equals("targets")) {
        	 targets.addAll(readTargets(parser));
         } else if (name.equals("contents")) {
        	 content.addAll(readContents(parser));
         } else {
             skip(parser);
         }
     }  
     return new Environment(envName, targets, content);
 }
 
/**
 * Reads the meta attributes. Title, author and comment default to empty strings and preview
 * defaults to preview.png. Nested child elements are ignored.
 */
private DAROItem readMeta(XmlPullParser parser, String tag, ItemType itemType) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, ns, "meta");
    String title = parser.getAttributeValue(null, "title");
    String author = parser.getAttributeValue(null, "author");
    String comment = parser.getAttributeValue(null, "comment");
    String preview = parser.getAttributeValue(null, "preview");

    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }else{
        	skip(parser);
        }
    }
    if(title == null) title = "";
    if(author == null) author = "";
    if(comment == null) comment = "";
    if(preview == null) preview = "preview.png";
    // The preview image is fetched through the cache manager and decoded at parse time. The
    // remaining constructor arguments are fixed values, not read from the manifest.
    return new DAROItem(tag, title, author, ServerType.UNKNOWN, "", MBitmap.createMBitmapFromFile(cm.getFile(URI.create(URIUtil.encodeQuery(preview)), -1).getAbsolutePath(), null, 0), 0, itemType, comment,0, null, null, null);
}

/**
 * Reads one tracker element. The type defaults to daro.tracker.raw. When a requested type is given
 * and differs, the body is consumed and null is returned. Otherwise targetfile and datafile
 * children are added to a new TrackerInfo.
 */
private TrackerInfo readTracker(XmlPullParser parser, String requested_type)  throws XmlPullParserException, IOException {
	System.out.println("readTracker("+requested_type+")");
    parser.require(XmlPullParser.START_TAG, ns, "tracker");
    String type = parser.getAttributeValue(null, "type");
    if(type == null) type = "daro.tracker.raw";

    if(requested_type != null && !(requested_type.equals(type))){
    	System.out.println("TargetXMLParser: tracker of type "+type+" skipped (requested: "+requested_type+")");
    	// The body is consumed up to the tracker's own end tag so that the caller's loop resumes
    	// at the next sibling, exactly as when the tracker is read.
    	while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }else{
	        	skip(parser);
	        }
	    }
    	return null;
    }
    TrackerInfo result = new TrackerInfo(type);
    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }
        String name = parser.getName();
        if (name.equals("targetfile")) {
        	readTrackerTargetFile(parser, result);
        } else if (name.equals("datafile")) {
        	readTrackerDataFile(parser, result);
        }else{
            skip(parser);
        }
    }
    System.out.println("trackerInfo created: "+result);
    return result;
}

/**
 * Adds one data file to the tracker; src and type are required. Without archive, src is fetched
 * directly through the cache manager. With archive, the zip is fetched and src is resolved inside
 * it, and a src escaping the archive is rejected.
 */
private void readTrackerDataFile(XmlPullParser parser, TrackerInfo tracker)  throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, ns, "datafile");
    String type = parser.getAttributeValue(null, "type");
    String src = parser.getAttributeValue(null, "src");
    String archive = parser.getAttributeValue(null, "archive");

    if(src == null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": DataFile invalid - 'src' has to be defined for datafile");
    if(type == null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": DataFile invalid - 'type' has to be defined for datafile");

    File archivefile = null;
	File srcfile = null;
    if(archive == null){
    	URI uri = URI.create(URIUtil.encodeQuery(src));
    	srcfile = cm.getFile(uri, -1);
    }else{
    	URI uri = URI.create(URIUtil.encodeQuery(archive));
    	archivefile = cm.getFileArchive(uri, -1, "zip");
    	srcfile = resolveInArchive(archivefile, src, parser);
    }
    tracker.addDataFile(srcfile.getAbsolutePath(), type);
    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }else{
        	skip(parser);
        }
    }
}

/**
 * Adds one target file; name, src and type are required. Width defaults to 100 and must parse as a
 * float, for example "12.5"; "12cm" throws. The file is always fetched directly, never from an
 * archive.
 */
private void readTrackerTargetFile(XmlPullParser parser, TrackerInfo tracker)  throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, ns, "targetfile");
    String type = parser.getAttributeValue(null, "type");
    String name = parser.getAttributeValue(null, "name");
    String src = parser.getAttributeValue(null, "src");
    String widthStr = parser.getAttributeValue(null, "width");
    float width = 100;
    
    if(name == null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": TargetFile invalid - 'name' has to be defined for targetfile");
    if(src == null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": TargetFile invalid - 'src' has to be defined for targetfile");
    if(type == null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": TargetFile invalid - 'type' has to be defined for targetfile");
    if(widthStr != null){
    	try{
    		width = Float.parseFloat(widthStr);
    	}catch(Exception e){
    		throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid value for 'width'"); 
    	}
    }
    URI uri = URI.create(URIUtil.encodeQuery(src));
    File srcfile = cm.getFile(uri, -1);
    tracker.addTargetFile(name, srcfile.getAbsolutePath(), type, width);
    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }else{
        	skip(parser);
        }
    }
}

/**
 * Builds the tour from its chapters. An optional media attribute becomes a hidden TourMediaPlayer
 * whose file is registered with the cache manager.
 */
private Tour readTour(XmlPullParser parser, Handler handler)  throws XmlPullParserException, IOException {
    List<Chapter> chapters = new ArrayList<Chapter>();
    parser.require(XmlPullParser.START_TAG, ns, "tour");
    if (parser.getEventType() == XmlPullParser.END_TAG) return new Tour(chapters, handler, null);
    String tourMedia = parser.getAttributeValue(null, "media");
    TourMediaPlayer mediaPlayer = null;
    if(tourMedia != null){
    	File mediaFile = cm.getFile(URI.create(URIUtil.encodeQuery(tourMedia)), 1);
    	mediaPlayer = new TourMediaPlayer(mediaFile.getAbsolutePath());
    	mediaPlayer.setVisible(false);
    	cm.registerContent(mediaFile, mediaPlayer);
    }
    // The key is stored even when there is no media player. put returns the previous value, so a
    // non-null earlier entry under this key, for example from reading a tour with media twice into
    // one map, makes the parse throw.
    if(refs.put("Tour::videoContent", mediaPlayer) != null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": multiple elements with same ref label");

    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }
        String name = parser.getName();
        if (name.equals("chapter")) {
        	chapters.add(readChapter(parser, handler));
        } else {
            skip(parser);
        }
    }
	return new Tour(chapters, handler, mediaPlayer);
}

/**
 * Reads a chapter, which must have a name attribute. Its onRun and onStop blocks each become a
 * command list. A missing block leaves an empty list, and a second block of the same kind replaces
 * the earlier list rather than appending to it.
 */
private Chapter readChapter(XmlPullParser parser, Handler handler)  throws XmlPullParserException, IOException {
	List<Command> onRunCommands = new ArrayList<Command>();
    List<Command> onStopCommands = new ArrayList<Command>();
	String label;
    parser.require(XmlPullParser.START_TAG, ns, "chapter");
    if (parser.getEventType() == XmlPullParser.END_TAG) throw new XmlPullParserException("Line "+parser.getLineNumber()+": Line "+parser.getLineNumber()+": 'name' has to be defined for chapters");
    label = parser.getAttributeValue(null,"name");
    if(label == null) throw new XmlPullParserException("Line "+parser.getLineNumber()+":'name' has to be defined for chapter");
    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }
        String name = parser.getName();
        if (name.equals("onRun")){
        	onRunCommands = readCommands(parser, handler);
        }else if (name.equals("onStop")){
        	onStopCommands = readCommands(parser, handler);
        } else {
            skip(parser);
        }
    }  
    return new Chapter(label, onRunCommands, onStopCommands);
}

/**
 * Turns each recognised child into a command, in document order: setState, wait, setGeometry,
 * setSub and clearSub. Other elements are skipped.
 */
private List<Command> readCommands(XmlPullParser parser, Handler handler) throws XmlPullParserException, IOException {
    List<Command> commands = new ArrayList<Command>();
    if (parser.getEventType() == XmlPullParser.END_TAG) return commands;
	while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }
        String name = parser.getName();
        if (name.equals("setState")) {
        	commands.add(readSetStateCommand(parser));
        } else if (name.equals("wait")) {
        	commands.add(readWaitCommand(parser));
        } else if (name.equals("setGeometry")) {
        	commands.add(readSetGeometryCommand(parser));
        } else if (name.equals("setSub")) {
        	commands.add(readSetSubCommand(parser));
        } else if (name.equals("clearSub")) {
        	commands.add(readClearSubCommand(parser));
        } else {
            skip(parser);
        }
    }  
	return commands;
}

/**
 * Both ref and resultState are required, and ref must already be in the label map. The element's
 * current state list is fetched, the parsed state must have the same length, and its values
 * overwrite the list entry by entry. Example: a two-entry list and a resultState parsing to two
 * values replaces both entries; three values throws, reporting 3 against 2.
 */
private SetStateCommand readSetStateCommand(XmlPullParser parser) throws XmlPullParserException, IOException {
	parser.require(XmlPullParser.START_TAG, ns, "setState");
	String ref = parser.getAttributeValue(null, "ref");
	String stateStr = parser.getAttributeValue(null, "resultState");
    UIElement refElement = null;
	if(ref == null) throw new XmlPullParserException("Line "+parser.getLineNumber()+":'ref' has to be defined");
	if(stateStr == null) throw new XmlPullParserException("Line "+parser.getLineNumber()+":'resultState' has to be defined");
	if((refElement = refs.get(ref)) == null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": Unknown reference found: "+ref+". References have to be defined prior to use.");
	List<Long> validstate = refElement.getState(null);
	long[] stateArr;
	try{
		stateArr = UIStateEvent.parseState(stateStr);
	}catch(InvalidStateException e){
		throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid state definition found: "+stateStr);
	}
	if(stateArr.length == validstate.size()){
		for(int i = 0; i < stateArr.length; i++) validstate.set(i, stateArr[i]);
	}else throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid state length found. this:"+stateArr.length+"expected:"+validstate.size());
	while (parser.next() != XmlPullParser.END_TAG) skip(parser);
	return new SetStateCommand(refElement, validstate);
}

/**
 * The delay attribute must parse as a long. A missing or non-numeric value throws.
 */
private WaitCommand readWaitCommand(XmlPullParser parser) throws XmlPullParserException, IOException {
	parser.require(XmlPullParser.START_TAG, ns, "wait");
	long delay;
	try{delay = Long.parseLong(parser.getAttributeValue(null, "delay"));}
	catch(Exception e){throw new XmlPullParserException("Line "+parser.getLineNumber()+": 'name' has to be defined and must not be valid Integer"); }
	while (parser.next() != XmlPullParser.END_TAG) skip(parser);
	return new WaitCommand(delay);
}

/**
 * Geometry comes from the same attributes as targets and content, through readGeometry.
 * readGeometry runs before the ref checks, so an invalid geometry is reported even when the ref is
 * also missing.
 */
private SetGeometryCommand readSetGeometryCommand(XmlPullParser parser) throws XmlPullParserException, IOException {
	parser.require(XmlPullParser.START_TAG, ns, "setGeometry");
	String ref = parser.getAttributeValue(null, "ref");
	float[] geometry = readGeometry(parser);
    UIElement refElement = null;
	if(ref == null) throw new XmlPullParserException("Line "+parser.getLineNumber()+":'ref' has to be defined");
	if((refElement = refs.get(ref)) == null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": Unknown reference found: "+ref+". References have to be defined prior to use.");
	while (parser.next() != XmlPullParser.END_TAG) skip(parser);
	return new SetGeometryCommand(refElement, geometry);
}

/**
 * The text attribute may be null; it is passed on as it is, together with the text handler.
 */
private SetSubCommand readSetSubCommand(XmlPullParser parser) throws XmlPullParserException, IOException {
	parser.require(XmlPullParser.START_TAG, ns, "setSub");
	String text = parser.getAttributeValue(null, "text");
	while (parser.next() != XmlPullParser.END_TAG) skip(parser);
	return new SetSubCommand(th, text);
}

private ClearSubCommand readClearSubCommand(XmlPullParser parser) throws XmlPullParserException, IOException {
	parser.require(XmlPullParser.START_TAG, ns, "clearSub");
	while (parser.next() != XmlPullParser.END_TAG) skip(parser);
	return new ClearSubCommand(th);
}

/**
 * Collects target children in document order; other elements are skipped.
 */
private List<Target> readTargets(XmlPullParser parser) throws XmlPullParserException, IOException {
	List<Target> entries = new ArrayList<Target>();
    parser.require(XmlPullParser.START_TAG, ns, "targets");
    if (parser.getEventType() == XmlPullParser.END_TAG) return entries;
    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }
        String name = parser.getName();
        if (name.equals("target")){
        	entries.add(readTarget(parser));
        } else {
            skip(parser);
        }
    }  
	return entries;
}

/**
 * A target needs a non-empty name. Its pose comes from readGeometry, and any child elements are
 * skipped.
 */
private Target readTarget(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, ns, "target");
    String name = parser.getAttributeValue(null,"name");
    if(name == null || name.isEmpty()){
    	throw new XmlPullParserException("Line "+parser.getLineNumber()+": 'name' has to be defined and must not be empty");
    }
    float[] geom = readGeometry(parser);
    while (parser.next() != XmlPullParser.END_TAG) {
    	skip(parser);
    }
    return new Target(name, geom);
}


/**
 * Dispatches each child element by tag to a content reader; unrecognised tags are skipped. gallery
 * and stateContainer call back into this method for their nested contents, so the recursion
 * follows the nesting depth.
 */
private List<UIElement> readContents(XmlPullParser parser) throws XmlPullParserException, IOException {
    List<UIElement> content = new ArrayList<UIElement>();
    parser.require(XmlPullParser.START_TAG, ns, "contents");
    if (parser.getEventType() == XmlPullParser.END_TAG) return content;
    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }
        String name = parser.getName();
        if (name.equals("imageContent")){
    		content.add(readImageContent(parser));
        }else if (name.equals("gallery")) {
        	content.add(readGallery(parser));
        }else if (name.equals("modelContent")) {
        	content.add(readModel(parser));
        }else if(name.equals("button")){
        	content.add(readButton(parser));
        }else if (name.equals("videoContent")){
        	content.add(readVideoContent(parser));
        }else if (name.equals("audioContent")){
        	content.add(readAudioContent(parser));
        }else if(name.equals("stateContainer")){
        	content.add(readStateContainer(parser));
        }else {
            skip(parser);
        }
    }  
	return content;
}

/**
 * Builds a 16-float matrix from optional attributes applied in a fixed order, so later attributes
 * override or rescale earlier ones: geometry, pos, rotation, size, xPos/yPos/zPos, then
 * width/height/depth. Elements 3, 7, 11 and 15 are never changed.
 */
private float[] readGeometry(XmlPullParser parser) throws XmlPullParserException{
	String value;
	String[] valueArr;
	// 4x4 identity matrix, translation in 12..14
	float[] geometry = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
	// geometry takes twelve numbers in groups of three. Example "a b c d e f g h i x y z": a b c
	// go to 0..2, d e f to 4..6, g h i to 8..10 and x y z to 12..14.
	value = parser.getAttributeValue(null, "geometry");
	if(value != null){
		try{
			// Values must be separated by exactly one space: "1  2 3" splits into four tokens and
			// fails the count.
			valueArr = value.split(" ");
			if(valueArr.length != 12) throw new Exception();
			for(int i = 0; i < 3; i++){
				geometry[i] = Float.parseFloat(valueArr[i]);
				geometry[i+4] = Float.parseFloat(valueArr[i+3]);
				geometry[i+8] = Float.parseFloat(valueArr[i+6]);
				geometry[i+12] = Float.parseFloat(valueArr[i+9]);
			}
		}catch(Exception e){
			throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid value for 'geometry'"); 
		}
	}
	// pos replaces the translation, including any set by the geometry attribute.
	value = parser.getAttributeValue(null, "pos");
	if(value != null){
		try{
			valueArr = value.split(" ");
			if(valueArr.length != 3) throw new Exception();
			for(int i = 0; i < 3; i++){
				geometry[i+12] = Float.parseFloat(valueArr[i]);
			}
		}catch(Exception e){
			throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid value for 'pos'"); 
		}
	}
	// rotation's nine values overwrite the 3x3 part, discarding any scaling that came from
	// geometry.
	value = parser.getAttributeValue(null, "rotation");
	if(value != null){
		try{
			valueArr = value.split(" ");
			if(valueArr.length != 9) throw new Exception();
			for(int i = 0; i < 3; i++){
				geometry[i] = Float.parseFloat(valueArr[i]);
				geometry[i+4] = Float.parseFloat(valueArr[i+3]);
				geometry[i+8] = Float.parseFloat(valueArr[i+6]);
			}
		}catch(Exception e){
			throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid value for 'rotation'"); 
		}
	}
	// size multiplies each group of three by one factor. Example: with identity rotation, size "2
	// 3 4" makes elements 0, 5 and 10 equal 2, 3 and 4.
	value = parser.getAttributeValue(null, "size");
	if(value != null){
		try{
			valueArr = value.split(" ");
			if(valueArr.length != 3) throw new Exception("|"+valueArr.length);
			for(int i = 0; i < 3; i++){
				geometry[i] *= Float.parseFloat(valueArr[0]);
				geometry[i+4] *= Float.parseFloat(valueArr[1]);
				geometry[i+8] *= Float.parseFloat(valueArr[2]);
			}
		}catch(Exception e){
			throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid value for 'size'"+e.getMessage());
		}
	}
	
	// xPos, yPos and zPos each replace one translation value after pos, so xPos="5" wins over the
	// first value of pos.
	value = parser.getAttributeValue(null, "xPos");
	if(value != null){
		try{geometry[12] = Float.parseFloat(value);}
		catch(Exception e){throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid value for 'xPos'"); }
	}
	value = parser.getAttributeValue(null, "yPos");
	if(value != null){
		try{geometry[13] = Float.parseFloat(value);}
		catch(Exception e){throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid value for 'yPos'"); }
	}
	value = parser.getAttributeValue(null, "zPos");
	if(value != null){
		try{geometry[14] = Float.parseFloat(value);}
		catch(Exception e){throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid value for 'zPos'"); }
	}
	// width, height and depth multiply on top of size. Example: size "2 2 2" with width "3" gives
	// element 0 a value of 6.
	value = parser.getAttributeValue(null, "width");
	if(value != null){
		try{
			for(int i = 0; i < 3; i++) geometry[i] *= Float.parseFloat(value);
		}catch(Exception e){throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid value for 'width'"); }
	}
	value = parser.getAttributeValue(null, "height");
	if(value != null){
		try{
			for(int i = 0; i < 3; i++) geometry[i+4] *= Float.parseFloat(value);
		}catch(Exception e){throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid value for 'height'"); }
	}
	value = parser.getAttributeValue(null, "depth");
	if(value != null){
		try{
			for(int i = 0; i < 3; i++) geometry[i+8] *= Float.parseFloat(value);
		}catch(Exception e){throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid value for 'depth'"); }
	}
	return geometry;
}

private ImageContent readImageContent(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, ns, "imageContent");
    String src = parser.getAttributeValue(null, "src");
    String label = parser.getAttributeValue(null, "label");
    String visible = parser.getAttributeValue(null, "visible");
    String href = parser.getAttributeValue(null, "href");
    String file = parser.getAttributeValue(null, "file");
    String type = parser.getAttributeValue(null, "type");
    // The image is fetched and decoded before the href/file check, so loading happens even when
    // that check later throws.
    File srcfile = cm.getFile(URI.create(URIUtil.encodeQuery(src)), 2);
    MBitmap bitmap = MBitmap.createMBitmapFromFile(srcfile.getAbsolutePath(), null, 0);
    if(href != null && file != null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": Only define either 'href' or 'file', not both!");
    if(file != null){
    	File linkedfile = cm.getFile(URI.create(URIUtil.encodeQuery(file)), 3);
    	href = "file://"+linkedfile.getAbsolutePath();
    }
    if(type == null) type = "";
    if(href == null){
    	href = "file://"+srcfile.getAbsolutePath();
    	type = "image/*";
    }
    else if(href.isEmpty()){System.out.println("ImageContent: no link!"); href = null;}
    
	float[] geometry = readGeometry(parser);
	while (parser.next() != XmlPullParser.END_TAG) {
        skip(parser);
    }  
	ImageContent ic = new ImageContent(null, bitmap, geometry, href, type);

    // The element is registered with the cache manager before its label is stored, so a duplicate
    // label throws after registration.
    cm.registerContent(srcfile, ic);
    if(label != null && refs.put(label, ic) != null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": multiple elements with same ref label: "+label);
    // Only the exact value "false" hides the element; any other value, or none, shows it.
    if(visible != null && visible.equals("false")) ic.setVisible(false);
    else ic.setVisible(true);
	return ic;
}

/**
 * Reads a button with text size 50 unless textSize gives an integer. With predefined, the button
 * comes from a numbered resource set using mRes, which is null when no context was given.
 * Otherwise up to four state images are loaded from files.
 */
private Button readButton(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, ns, "button");
    String refname = parser.getAttributeValue(null, "label");
    String predef = parser.getAttributeValue(null, "predefined");
    String visible = parser.getAttributeValue(null, "visible");
    String labelNormal = parser.getAttributeValue(null, "labelDefault");
    String labelPressed = parser.getAttributeValue(null, "labelPressed");
    String labelActive = parser.getAttributeValue(null, "labelActivated");
    String labelDisabled = parser.getAttributeValue(null, "labelDisabled");
    String textSizeStr;
    int textSize = 50;
    textSizeStr = parser.getAttributeValue(null, "textSize");
	if(textSizeStr != null){
		try{textSize = Integer.parseInt(textSizeStr);}
		catch(NumberFormatException e){throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid 'textSize'!: "+textSizeStr);}
	}
    
	float[] geometry = readGeometry(parser);
	
    Button b;
	if(predef != null){
		// A non-integer predefined value and a null result from createFromRes both end in the same
		// invalid-set error.
		try{b = Button.createFromRes(null, mRes, Integer.parseInt(predef), geometry, labelNormal, labelPressed, labelActive, labelDisabled, textSize);}
		catch(NumberFormatException e){throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid predefined button set!");}
		if(b == null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid predefined button set!");
	}else{
		MBitmap bitmapNormal;
		MBitmap bitmapPressed;
		MBitmap bitmapActivated;
		MBitmap bitmapDisabled;
		File normalfile = null;
		File activatedfile = null;
		File disabledfile = null;
		File pressedfile = null;
		// Each state image is optional. Any exception while fetching or decoding leaves that
		// bitmap null, and only the bitmaps that loaded are registered with the cache manager
		// below.
		try{
			normalfile = cm.getFile(URI.create(URIUtil.encodeQuery(parser.getAttributeValue(null, "defaultState"))), 2);
			bitmapNormal = MBitmap.createMBitmapFromFile(normalfile.getAbsolutePath(),null, 0);
		}catch(Exception e){bitmapNormal = null;}
		try{
			activatedfile = cm.getFile(URI.create(URIUtil.encodeQuery(parser.getAttributeValue(null, "activatedState"))), 2);
			bitmapActivated = MBitmap.createMBitmapFromFile(activatedfile.getAbsolutePath(),null, 0);
		}catch(Exception e){bitmapActivated = null;}
		try{
			disabledfile = cm.getFile(URI.create(URIUtil.encodeQuery(parser.getAttributeValue(null, "disabledState"))), 2);
			bitmapDisabled = MBitmap.createMBitmapFromFile(disabledfile.getAbsolutePath(),null, 0);
		}catch(Exception e){bitmapDisabled = null;}
		try{
			pressedfile = cm.getFile(URI.create(URIUtil.encodeQuery(parser.getAttributeValue(null, "pressedState"))), 2);
			bitmapPressed = MBitmap.createMBitmapFromFile(pressedfile.getAbsolutePath(),null, 0);
		}catch(Exception e){bitmapPressed = null;}
	    b = new Button(null, bitmapNormal, bitmapPressed, bitmapActivated, bitmapDisabled, geometry);
	    if(bitmapNormal != null) cm.registerContent(normalfile, b);
	    if(bitmapActivated != null) cm.registerContent(activatedfile, b);
	    if(bitmapDisabled != null) cm.registerContent(disabledfile, b);
	    if(bitmapPressed != null) cm.registerContent(pressedfile, b);
	}
	while (parser.next() != XmlPullParser.END_TAG) {
        skip(parser);
    }  
	// Visibility is set only for labelled buttons; an unlabelled button keeps whatever visibility
	// Button gives it.
	if(refname != null){
		if(refs.put(refname, b) != null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": multiple elements with same ref label");
		if(visible != null && visible.equals("false")) b.setVisible(false);
	    else b.setVisible(true);
	}
	return b;
}

/**
 * Builds a gallery from its nested contents blocks. Nested elements store their own labels in the
 * map while being read, before the gallery's label is stored. The gallery is built with mRes, and
 * visibility is applied only when it has a label.
 */
private GalleryView readGallery(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, ns, "gallery");
    String visible = parser.getAttributeValue(null, "visible");
    String label = parser.getAttributeValue(null, "label");
	float[] geometry = readGeometry(parser);

    List<UIElement> content = new ArrayList<UIElement>();
    if (parser.getEventType() == XmlPullParser.END_TAG) return null;
    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }
        String name = parser.getName();
        if (name.equals("contents")) {
        	content.addAll(readContents(parser));
        } else {
            skip(parser);
        }
    }
    GalleryView gv = new GalleryView(null, mRes, content, geometry);
	if(label != null){
		if(refs.put(label, gv) != null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": multiple elements with same ref label");
		if(visible != null && visible.equals("false")) gv.setVisible(false);
	    else gv.setVisible(true);
	}
	return gv;
}

/**
 * Loads a 3D model from a plain file or from inside a zip archive, together with a base folder
 * path for the model's related files. normalize is true unless the attribute is exactly "false".
 */
private Model readModel(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, ns, "modelContent");
    String src = parser.getAttributeValue(null, "src");
    String archive = parser.getAttributeValue(null, "archive");
    String normalizeStr = parser.getAttributeValue(null, "normalize");
    String label = parser.getAttributeValue(null, "label");
    String visible = parser.getAttributeValue(null, "visible");
	float[] geometry = readGeometry(parser);

	while (parser.next() != XmlPullParser.END_TAG) {
        skip(parser);
    }
	boolean normalize = (normalizeStr == null || !normalizeStr.equals("false"));
	File archivefile = null;
	File srcfile = null;
    String srcPath;
	if(archive == null){
    	URI uri = URI.create(URIUtil.encodeQuery(src));
    	srcfile = cm.getFile(uri, 2);
        srcPath = "";
        // The base path is the folder part of the URI path plus a slash. Example: "models/car.obj"
        // gives "models/". A name without a slash, such as "car.obj", gives just "/".
        if(uri.getPath() != null && uri.getPath().length() > 0){
            int endIndex = uri.getPath().lastIndexOf("/");
            if(endIndex != -1) srcPath = uri.getPath().substring(0, endIndex);
        }
        srcPath += "/";
    }else{
    	URI uri = URI.create(URIUtil.encodeQuery(archive));
    	archivefile = cm.getFileArchive(uri, 2, "zip");
    	srcfile = resolveInArchive(archivefile, src, parser);
        srcPath = "";
        if(src != null && src.length() > 0){
            int endIndex = src.lastIndexOf("/");
            if(endIndex != -1) srcPath = src.substring(0, endIndex);
        }
        // Inside an archive, the folder part of src is resolved under the extracted archive and
        // turned into a file URI followed by a slash. Example: src "obj/car.obj" yields the URI of
        // the archive's obj folder plus "/".
        srcPath = new File(archivefile, srcPath).toURI().toString() + "/";
    }
	Model m= new Model(null, srcfile.getAbsolutePath(), srcPath, geometry, normalize);

	// An archived model is registered under the archive file, not the entry inside it.
	if(archive == null) cm.registerContent(srcfile, m);
	else cm.registerContent(archivefile, m);
    
    if(label != null && refs.put(label, m) != null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": multiple elements with same ref label: "+label);
    if(visible != null && visible.equals("false")) m.setVisible(false);
    else m.setVisible(true);
	return m;
}

/**
 * Builds a state container from nested contents and eventTrigger blocks. An initState that fails
 * to parse is left null, and the constructor's rejection is reported as missing or invalid. Event
 * triggers look labels up as they are read, so a trigger can refer to elements from a contents
 * block that comes before it.
 */
private StateContainer readStateContainer(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, ns, "stateContainer");
    String label = parser.getAttributeValue(null, "label");
    String visible = parser.getAttributeValue(null, "visible");
    long[] initState = null;
    try{
    	initState = UIStateEvent.parseState(parser.getAttributeValue(null, "initState"));
    }catch(Exception e){/* initState stays null */}
    List<UIElement> content = new ArrayList<UIElement>();
    List<UIStateEvent> events = new ArrayList<UIStateEvent>();
	float[] geometry = readGeometry(parser);

    if (parser.getEventType() == XmlPullParser.END_TAG) return null;

    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }
        String name = parser.getName();
        if (name.equals("contents")) {
        	content.addAll(readContents(parser));
        } else if (name.equals("eventTrigger")) {
        	events.addAll(readEvents(parser));
        } else {
            skip(parser);
        }
    }
    StateContainer sc = null;
	try{sc = new StateContainer(null, content, initState, geometry);}
	catch(InvalidStateException e){throw new XmlPullParserException("Line "+parser.getLineNumber()+": 'initState' missing or invalid:"+e.getMessage());}
    // Events are added only after the container exists, in document order; the first one the
    // container rejects aborts the parse.
    for(int i = 0; i < events.size(); i++){
    	try {
			sc.addStateEvent(events.get(i));
		} catch (InvalidStateException e) {
			throw new XmlPullParserException("Line "+parser.getLineNumber()+": Could not register new UIStateEvent!");
		}
    }
	if(label != null){
		if(refs.put(label, sc) != null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": multiple elements with same ref label");
		if(visible != null && visible.equals("false")) sc.setVisible(false);
	    else sc.setVisible(true);
	}
	return sc;
}

/**
 * Resolves the trigger's ref in the label map and throws if it is absent, including when ref is
 * missing. Each transition child becomes an event bound to that element.
 */
private List<UIStateEvent> readEvents(XmlPullParser parser) throws XmlPullParserException, IOException {
	parser.require(XmlPullParser.START_TAG, ns, "eventTrigger");
	List<UIStateEvent> events = new ArrayList<UIStateEvent>();
	String ref = parser.getAttributeValue(null, "ref");
    UIElement refElement = null;
    if((refElement = refs.get(ref)) == null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": Unknown reference found: "+ref+". References have to be defined prior to use.");
    if (parser.getEventType() == XmlPullParser.END_TAG) return null;
    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }
        String name = parser.getName();
        if (name.equals("transition")) {
        	events.add(readEvent(parser, refElement));
        } else {
            skip(parser);
        }
    }
	return events;
}

/**
 * Makes no require call: it reads whatever element the caller matched. event, originState and
 * resultState are required, while newEvent may be null. State strings are checked by the
 * UIStateEvent constructor, whose error is rethrown with its message.
 */
private UIStateEvent readEvent(XmlPullParser parser, UIElement ref) throws XmlPullParserException, IOException {
	String msg = parser.getAttributeValue(null, "event");
	String oldState = parser.getAttributeValue(null, "originState");
	String newState = parser.getAttributeValue(null, "resultState");
	String newEvent = parser.getAttributeValue(null, "newEvent");
	if(oldState == null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid event definition found. 'originState' must be defined!");
	if(newState == null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid event definition found. 'resultState' must be defined!");
	if(msg == null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid event definition found. 'message' must be defined!");
	while (parser.next() != XmlPullParser.END_TAG) skip(parser);
	try {
		return new UIStateEvent(ref, msg, oldState, newState, newEvent);
	} catch (InvalidStateException e) {
		throw new XmlPullParserException("Line "+parser.getLineNumber()+": Invalid event definition found. msg="+e.getMessage());
	}
}

/**
 * Reads an audio element. Unless isStream is exactly "true", src is fetched through the cache
 * manager and replaced by the local path. A stream keeps src as given, and its URI is built but
 * not used to fetch anything.
 */
private UIElement readAudioContent(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, ns, "audioContent");
    AudioContent mc;
    String src = parser.getAttributeValue(null, "src");
    String stream = parser.getAttributeValue(null, "isStream");
    String name = parser.getAttributeValue(null, "label");
    String visible = parser.getAttributeValue(null, "visible");
	float[] geometry = readGeometry(parser);
	String playNow = parser.getAttributeValue(null, "autoPlay");
	while (parser.next() != XmlPullParser.END_TAG) skip(parser);
	mc = null;
	URI srcuri = URI.create(URIUtil.encodeQuery(src));
	File srcfile = null;
	if(stream == null || !stream.equals("true")){
		srcfile = cm.getFile(srcuri, 2);
		src = srcfile.getAbsolutePath();
	}
	mc = new AudioContent(null, src, geometry);
    // Only local files are registered with the cache manager; streams have no file to register.
    if(stream == null || !stream.equals("true")) cm.registerContent(srcfile, mc);
    // autoPlay="true" marks the content as if it had been playing, without starting playback here.
    if(playNow != null && playNow.equals("true")) mc.mWasPlaying = true;
	if(name != null && refs.put(name, mc) != null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": multiple elements with same ref label");
    if(visible != null && visible.equals("false")) mc.setVisible(false);
    else mc.setVisible(true);
	return mc;
}
/**
 * Reads a video element, fetching local files the same way as audio. With showControls="true", the
 * video is built without geometry and wrapped in a player container that takes the geometry
 * instead. The label and visibility then apply to the wrapper.
 */
private UIElement readVideoContent(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, ns, "videoContent");
    VideoContent mc;
    String src = parser.getAttributeValue(null, "src");
    String stream = parser.getAttributeValue(null, "isStream");
    String name = parser.getAttributeValue(null, "label");
    String visible = parser.getAttributeValue(null, "visible");
	float[] geometry = readGeometry(parser);
	String controls = parser.getAttributeValue(null, "showControls");
	String playNow = parser.getAttributeValue(null, "autoPlay");
	while (parser.next() != XmlPullParser.END_TAG) skip(parser);
	UIElement result = null;
	mc = null;
	URI srcuri = URI.create(URIUtil.encodeQuery(src));
	File srcfile = null;
	if(stream == null || !stream.equals("true")){
		srcfile = cm.getFile(srcuri, 2);
		src = srcfile.getAbsolutePath();
	}
	if(controls != null && controls.equals("true")){
		mc = new VideoContent(null, src, null);
		result = new VideoPlayerContainer(null, mRes, mc, geometry);
	}
	else{
		mc = new VideoContent(null, src, geometry);
		result = mc;
	}
        // The cache manager registers the inner video even when a wrapper is returned, so
        // registration refers to the object that holds the file.
        if(stream == null || !stream.equals("true")) cm.registerContent(srcfile, mc);
        if(playNow != null && playNow.equals("true")) mc.mWasPlaying = true;
	if(name != null && refs.put(name, result) != null) throw new XmlPullParserException("Line "+parser.getLineNumber()+": multiple elements with same ref label");
    if(visible != null && visible.equals("false")) result.setVisible(false);
    else result.setVisible(true);
	return result;
}



/**************UTILS*********************************************************************************************/

private File resolveInArchive(File archive, String entry, XmlPullParser parser) throws XmlPullParserException, IOException {
    // Resolves an archive entry and rejects any path that leaves the archive. Example: archive
    // /c/x with entry "../y" resolves to /c/y, which does not start with /c/x/, so it throws. With
    // a null archive, the entry is checked against the working directory.
    File file = new File(archive, entry);
    String base = (archive != null ? archive : new File("")).getCanonicalPath();
    String path = file.getCanonicalPath();
    // The separator is added before the prefix test so that a sibling such as /c/xy does not pass
    // as being inside /c/x.
    if(!path.equals(base) && !path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)){
        throw new XmlPullParserException("Line "+parser.getLineNumber()+": 'src' has to point to a file inside the archive");
    }
    return file;
}

/**
 * Returns the text of the current element's first event when that event is text, then moves to the
 * next tag. Otherwise it returns an empty string, with the parser left on the event it read.
 */
private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
    String result = "";
    if (parser.next() == XmlPullParser.TEXT) {
        result = parser.getText();
        parser.nextTag();
    }
    return result;
}

/**
 * Consumes the current element and all its descendants by counting depth, leaving the parser on
 * its end tag. Example: for <a><b/></a>, starting at a (depth 1), b's start raises the depth to 2,
 * b's end lowers it to 1 and a's end reaches 0.
 */
private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
    if (parser.getEventType() != XmlPullParser.START_TAG) {
        // The precondition is a start tag; called on any other event it throws with an empty
        // message.
        throw new XmlPullParserException("");
    }
    System.out.println("Line "+parser.getLineNumber()+": ignoring unrelated element: "+parser.getName());
    int depth = 1;
    while (depth != 0) {
        switch (parser.next()) {
        case XmlPullParser.END_TAG:
            depth--;
            break;
        case XmlPullParser.START_TAG:
            depth++;
            break;
        }
    }
}
}
