/*
 * Converts DAROXML 1.0 manifests in both directions between an XMLElement tree and the manifest
 * model objects. The build_* methods that take only a parent create empty elements that declare
 * their allowed children and attribute groups. Their overloads that take model objects fill those
 * skeletons and throw InvalidDataStructureException on bad data. The parse_* methods walk the tree
 * top-down from parse_document, report recoverable problems to the shared error handler and carry
 * on, and resolve media through the CacheManager. Labels link the two sides: parsing records each
 * label in refs and found_labels for later references, and building maps objects back to labels
 * through the inverse map made in build_document.
 */
package uk.ac.alnerio.daro.core.manifest.dtd;

import android.content.res.Resources;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;

import uk.ac.alnerio.daro.core.data.CacheManager;
import uk.ac.alnerio.daro.core.manifest.AudioContent;
import uk.ac.alnerio.daro.core.manifest.Button;
import uk.ac.alnerio.daro.core.manifest.DAROItem;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.InvalidDataStructureException;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.InvalidXMLException;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLElement;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLElement.Attribute;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLElement.Element;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLErrorHandler;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLPart;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XML_DTD;
import uk.ac.alnerio.daro.core.manifest.Environment;
import uk.ac.alnerio.daro.core.manifest.GalleryView;
import uk.ac.alnerio.daro.core.manifest.ImageContent;
import uk.ac.alnerio.daro.core.manifest.Model;
import uk.ac.alnerio.daro.core.manifest.StateContainer;
import uk.ac.alnerio.daro.core.manifest.StateContainer.InvalidStateException;
import uk.ac.alnerio.daro.core.manifest.StateContainer.UIStateEvent;
import uk.ac.alnerio.daro.core.manifest.Target;
import uk.ac.alnerio.daro.core.manifest.Tour;
import uk.ac.alnerio.daro.core.manifest.Tour.ClearSubCommand;
import uk.ac.alnerio.daro.core.manifest.Tour.Command;
import uk.ac.alnerio.daro.core.manifest.Tour.SetGeometryCommand;
import uk.ac.alnerio.daro.core.manifest.Tour.SetStateCommand;
import uk.ac.alnerio.daro.core.manifest.Tour.SetSubCommand;
import uk.ac.alnerio.daro.core.manifest.Tour.WaitCommand;
import uk.ac.alnerio.daro.core.manifest.TourMediaPlayer;
import uk.ac.alnerio.daro.core.manifest.TrackerInfo;
import uk.ac.alnerio.daro.core.manifest.TrackerInfo.DataFile;
import uk.ac.alnerio.daro.core.manifest.TrackerInfo.TargetFile;
import uk.ac.alnerio.daro.core.manifest.UIElement;
import uk.ac.alnerio.daro.core.manifest.VideoContent;
import uk.ac.alnerio.daro.core.manifest.VideoPlayerContainer;
import uk.ac.alnerio.daro.plugin.renderer.MBitmap;
import uk.ac.alnerio.daro.plugin.renderer.TextHandler;

/**
 * Per-run state lives in fields. parse_document loads the error handler, cache, label map and
 * resources from the document, and build_document sets the cache and the inverse label map. Each
 * run overwrites these fields, so two interleaved runs on one instance would share them.
 */
public class DTD_DAROXML_10 implements XML_DTD {

	/**
	 * Public identifier written into the DOCTYPE, and also stored as the xml format of the
	 * DAROItem that parse_meta creates.
	 */
	public static String dtd_name = "-//MLabs//DAROXML 1.0//EN"; 
	/**
	 * Name of the single top-level element, used both to declare it under the document node and to
	 * match it while parsing.
	 */
	public static String root_name = "manifest"; 
	
	private XMLErrorHandler eH;
	/**
	 * Label-to-element map taken from the document during parsing. parse_uielements_defaults and
	 * parse_tour add to it, and commands and event triggers look references up in it, so a label
	 * can only be resolved once its element has been parsed.
	 */
	private Map<String, UIElement> refs;
	/**
	 * Element-to-label map built by build_document. The build side uses it to write label and ref
	 * attributes, and a null lookup means the element has no label.
	 */
	private Map<UIElement, String> inv_refs;
	/**
	 * Text handler passed to each SetSubCommand and ClearSubCommand that parsing creates.
	 */
	private TextHandler th = null;
	/**
	 * Cache that maps manifest paths to local files during parsing and local files back to their
	 * original URIs during building; parsed content is registered with it.
	 */
	private CacheManager cm;
	/**
	 * Handler passed to each Tour that parse_tour creates.
	 */
	private Handler event_handler = null;
	/**
	 * Android resources passed to the galleries, video player containers and predefined buttons
	 * that parsing creates.
	 */
	private Resources mRes = null;
	
	@Override
	public XMLElement build_document() {
		XMLElement root = new XMLElement(null, "#DOCUMENT#");
		root.allowed_elements.add(new XMLElement.Element(root_name,1,1));
		return root;
	}
	
	/**
	 * Builds a complete tree from model objects. The label map is inverted first so that
	 * element-keyed lookups can find labels. Two labels for one object throw, because an element
	 * carries only one label attribute: {"a"→btn, "b"→btn} fails on whichever key is iterated
	 * second. A DOCTYPE part is added only when the item has a file type.
	 */
	protected XMLElement build_document(DAROItem item, List<TrackerInfo> trackers, List<Environment> envs, Tour tour, 
			CacheManager cm, Map<String, UIElement> refs, Resources mRes)
			throws InvalidDataStructureException{
		// The build side reads labels only through inv_refs and never uses the resources, so the
		// parse-time values are dropped here.
		this.refs = null;
		this.mRes = null;
		//build inverse reference map (unique!)
		inv_refs = new HashMap<UIElement, String>();
		for(String s : refs.keySet()){
			if(inv_refs.put(refs.get(s), s) != null) throw new InvalidDataStructureException("multiple labels for same object?");
		}
		this.cm = cm;
		XMLElement root = build_document();
		// item.fileType only decides whether the DOCTYPE is written; its value is not written.
		if(item != null && item.fileType != null){
			root.elements.add(build_doctype());
		}
		root.elements.add(build_manifest(root,item,trackers,envs,tour));
		return root;
	}
		
	@Override
	public void parse_document(XMLElement root, DAROXMLDocument d) throws InvalidXMLException, IOException{
		if(!"#DOCUMENT#".equals(root.name)){
			throw new InvalidXMLException("Wrong name:'"+root.name+"' expected:'#DOCUMENT#'");
		}
		eH = d.eH;
		cm = d.cm;
		refs = d.refs;
		mRes = d.mRes;
		boolean manifest_f = false;
		for(XMLPart xx : root.elements){
			// Parts that are not elements, such as the raw DOCTYPE part, are skipped here and in
			// every child loop below.
			if(!(xx instanceof XMLElement)) continue;
			if(root_name.equals(((XMLElement) xx).name)){
				if(manifest_f){
					eH.reportError(xx,new Element.Error("Unexpected element! Duplicate occurence of '"+root_name+"' found! (Ignoring it)"));
				}
				parse_manifest((XMLElement) xx,d);
				root.found_labels.addAll(((XMLElement)xx).found_labels);
				manifest_f = true;
			}else{
				eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
			}
		}
		if(!manifest_f)
			eH.reportError(root,new Element.Error("Missing element! '"+root_name+"' has to be present!"));
		return;
	}
	
	
	@Override
	public XMLPart build_doctype(){
		XMLPart root = new XMLPart(null,"");
		
		String dtd_type = "PUBLIC";
		// create expected document type
		root.raw = "<!DOCTYPE "+root_name+
		(dtd_type != null? " "+dtd_type : "")+
		(dtd_name != null? " \""+dtd_name+"\"" : "")+">";
		return root;
	}
	
	@Override
	public String parse_doctype(XMLPart x) throws InvalidXMLException {
		return null;
	}
	
	/**
	 * Declares the manifest skeleton with minimum and maximum child counts, using -1 as the upper
	 * bound for children that may repeat: one meta, trackers from zero, environments from one, and
	 * at most one tour. The type attribute defaults to the UNKNOWN item type. Attribute
	 * constructors can throw, so this block and each declaration block below catch the exception
	 * and print it instead of failing the build.
	 */
	public XMLElement build_manifest(XMLElement parent){
		XMLElement root = new XMLElement(parent,root_name);
		
		root.allowed_elements.add(new Element("meta",1,1));
		root.allowed_elements.add(new Element("tracker",0,-1));
		root.allowed_elements.add(new Element("environment",1,-1));
		root.allowed_elements.add(new Element("tour",0,1));
		
		try {
			root.allowed_attributes.put("", new Attribute[]{
				new Attribute("type",Attribute.Text.class,DAROItem.ItemType.UNKNOWN.toString()),
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return root;
	}
	
	/**
	 * Fills the skeleton in the order meta, trackers, environments, tour. Meta is always written,
	 * with empty strings when item is null; null lists or a null tour just leave those children
	 * out.
	 */
	protected XMLElement build_manifest(XMLElement parent, DAROItem item, List<TrackerInfo> trackers,
			List<Environment> envs, Tour tour) throws InvalidDataStructureException{
		XMLElement root = build_manifest(parent);
		if(item != null)
			root.attributes.put("type",item.type.toString());
		root.elements.add(build_meta(root,item));
		
		if(trackers != null)
			for(TrackerInfo t: trackers)
				root.elements.add(build_tracker(root,t));
		
		if(envs != null)
			for(Environment e: envs)
				root.elements.add(build_environment(root,e));
		
		if(tour != null)
			root.elements.add(build_tour(root,tour));
		return root;
	}
	
	/**
	 * Runs two passes over the children. The first parses meta, trackers and environments and
	 * collects the environments' labels into x.found_labels. The second parses the tour after
	 * handing it that same set, so tour commands can refer to labels from any environment wherever
	 * the tour element sits.
	 */
	protected void parse_manifest(XMLElement x, DAROXMLDocument d) throws InvalidXMLException, IOException{
		if(!root_name.equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'"+root_name+"'");
		}
		//parsing meta (required element) & environments & trackers
		d.envs = new ArrayList<Environment>();
		d.trackers = new ArrayList<TrackerInfo>();
		boolean meta_f = false, tour_f = false;
		for(XMLPart xx : x.elements){
					if(!(xx instanceof XMLElement)) continue;
					if("meta".equals(((XMLElement) xx).name)){
						if(meta_f){
							eH.reportError(xx,new Element.Error("Unexpected element! Duplicate occurence of 'meta' found! (Ignoring it)"));
						}
						d.meta = parse_meta((XMLElement) xx,dtd_name);
						meta_f = true;
					}else if("tour".equals(((XMLElement) xx).name)){
					}else if("environment".equals(((XMLElement) xx).name)){
						d.envs.add(parse_environment((XMLElement) xx));
						x.found_labels.addAll(((XMLElement)xx).found_labels);
					}else if("tracker".equals(((XMLElement) xx).name)){
						TrackerInfo ti = parse_tracker((XMLElement) xx);
						// Tracker types are compared with equals. A repeated type is reported, but
						// both trackers are kept in d.trackers.
						for(TrackerInfo tii : d.trackers){
							if(tii.type.equals(ti.type))
								eH.reportError(xx,new Element.Error
										("Duplicate occurence of 'tracker' of type '"+ti.type+"' found!"));
						}
						d.trackers.add(ti);
					}else{
						eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
					}
		}
		if(d.envs.isEmpty())
			eH.reportError(x,new Element.Error("No environment found, but at least one expected!"));
		
		//parsing tour, if present
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			if("tour".equals(((XMLElement) xx).name)){
				if(tour_f){
					eH.reportError(xx,new Element.Error("Unexpected element! Duplicate occurence of 'tour' found! (Ignoring it)"));
				}
				((XMLElement) xx).found_labels = x.found_labels;
				d.tour = parse_tour((XMLElement) xx);
				tour_f = true;
			}
		}
		if(!meta_f)
			eH.reportError(x,new Element.Error("Missing element! 'meta' has to be present!"));
	}
	
	
	/**
	 * Declares title, author, comment and preview as text attributes, each defaulting to the empty
	 * string.
	 */
	public XMLElement build_meta(XMLElement parent){
		XMLElement root = new XMLElement(parent,"meta");

		try {
			root.allowed_attributes.put("", new Attribute[]{
				new Attribute("title", Attribute.Text.class, ""),
				new Attribute("author", Attribute.Text.class, ""),
				new Attribute("comment", Attribute.Text.class, ""),
				new Attribute("preview", Attribute.Text.class, ""),
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return root;
	}
	
	/**
	 * Writes the item's text fields, and maps the preview bitmap's local filename back to the path
	 * of its original URI through the cache. If the cache has no URI for it, preview stays empty;
	 * with a null item every attribute is the empty string.
	 */
	protected XMLElement build_meta(XMLElement parent, DAROItem item){
		XMLElement root = build_meta(parent);
		root.attributes.put("title", item != null ? item.title : "");
		root.attributes.put("author", item != null ? item.author : "");
		root.attributes.put("comment", item != null ? item.comment : "");
		
		
		String previewFilename = "";
		
		if ( item != null )
		{
			URI uri = cm.getURI(new File(item.preview.filename));
			if(uri != null)
				previewFilename = uri.getPath();
		}
		
		root.attributes.put("preview", previewFilename);
		
		return root;
	}
	
	/**
	 * Builds a DAROItem from the meta attributes, using empty or UNKNOWN placeholders for fields
	 * the manifest does not carry and the DTD name as its format. Child elements are reported and
	 * ignored.
	 */
	protected DAROItem parse_meta(XMLElement x, String xmlFormat) throws InvalidXMLException, IOException{
		if(!"meta".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'meta'");
		}
		String title = x.attributes.get("title");
		String author = x.attributes.get("author");
		String comment = x.attributes.get("comment");
		String preview = x.attributes.get("preview");
		// The preview path is query-encoded before URI.create, so characters such as spaces, which
		// URI.create rejects, become escapes. The cache then resolves it with priority -1, and the
		// bitmap is loaded from the absolute path of the file it returns.
		if(preview == null) preview = "preview.png";
		
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
		}
                	
		//create DAROItem
		DAROItem item = new DAROItem("",
				title,//title
				author,//author
				DAROItem.ServerType.UNKNOWN,//serverType
				"",
				MBitmap.createMBitmapFromFile(cm.getFile(URI.create(URIUtil.encodeQuery(preview)),-1).getAbsolutePath(), null, 0),//preview
				0.0f,
				DAROItem.ItemType.UNKNOWN,//type
				comment,
				0L,
				null,
				xmlFormat,
				null);
		return item;
	}

	
	/**
	 * Media is declared as a URI in the unnamed group before add_content_src_defaults runs. That
	 * helper therefore finds media already declared and gives the Data group only archive.
	 * Chapters may repeat.
	 */
	public XMLElement build_tour(XMLElement parent){
		XMLElement root = new XMLElement(parent,"tour");
		try {
			root.allowed_attributes.put("", new Attribute[]{
				new Attribute("media", Attribute.URI.class,"")
			});
			add_content_src_defaults("media",root);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 root.allowed_elements.add(new Element("chapter",0,-1));
		return root;
	}
	
	/**
	 * Writes the media source through the cache lookup when the tour has a movie name, then one
	 * chapter per entry; a null or unnamed chapter makes build_chapter throw.
	 */
	protected XMLElement build_tour(XMLElement parent, Tour tour) throws InvalidDataStructureException{
		XMLElement root = build_tour(parent);

		if(tour != null && tour.mTourMedia != null && tour.mTourMedia.mMovieName != null)
			add_content_src_defaults("media",root, tour.mTourMedia.mMovieName);
		if(tour != null && tour.chapters != null)
		for(Tour.Chapter c : tour.chapters)
			root.elements.add(build_chapter(root,c));
		return root;
	}
	
	/**
	 * Creates the tour media player only when media is non-empty, resolving it with priority 1 and
	 * hiding the player. The player is registered with the cache under the archive when there is
	 * one, otherwise under the media file. It is then published under the fixed label
	 * Tour::videoContent, so chapter commands can target it.
	 */
	protected Tour parse_tour(XMLElement x) throws InvalidXMLException{
		if(!"tour".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'tour'");
		}
		List<Tour.Chapter> chapters = new ArrayList<Tour.Chapter>();
		TourMediaPlayer tourMedia = null;
		
		if(x.attributes.containsKey("media") && x.attributes.get("media") != null && !x.attributes.get("media").isEmpty()){
			File[] file = parse_content_src_defaults("media",x,1);
			File srcfile = file[1];
			File archivefile = file[0];
			tourMedia = new TourMediaPlayer(srcfile.getAbsolutePath());
			tourMedia.setVisible(false);
			if(archivefile != null)
				cm.registerContent(archivefile,tourMedia);
			else
				cm.registerContent(srcfile,tourMedia);
		}
		
		if(tourMedia != null){
			// The label is reserved: if another element already holds it, parsing stops with an
			// exception instead of a report.
			if(refs.put("Tour::videoContent", tourMedia) != null)
				throw new InvalidXMLException("Label 'Tour::videoContent' already in use, but reserved for this element");
			x.found_labels.add("Tour::videoContent");
		}
		
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			if("chapter".equals(((XMLElement) xx).name)){
				((XMLElement) xx).found_labels = x.found_labels;
				chapters.add(parse_chapter((XMLElement)xx));
			}else{
				eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
			}
		}
		return new Tour(chapters, event_handler, tourMedia);
	}
	
	
	/**
	 * Declares a required name with no default, plus exactly one onRun and one onStop command
	 * list.
	 */
	public XMLElement build_chapter(XMLElement parent){
		XMLElement root = new XMLElement(parent,"chapter");
		try {
			root.allowed_attributes.put("", new Attribute[]{
				new Attribute("name",Attribute.Text.class,null),
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		root.allowed_elements.add(new Element("onRun",1,1));
		root.allowed_elements.add(new Element("onStop",1,1));
		return root;
	}
	
	/**
	 * Both lists are always written; a chapter with null lists gets empty onRun and onStop
	 * elements.
	 */
	protected XMLElement build_chapter(XMLElement parent, Tour.Chapter c) throws InvalidDataStructureException{
		XMLElement root = build_chapter(parent);
		if(c == null) throw new InvalidDataStructureException("Chapter must not be null!");
		if(c.name == null) throw new InvalidDataStructureException("Chapter.name must not be null!");
		root.attributes.put("name",c.name);
		root.elements.add(build_commandList(root,"onRun",c != null ? c.onRunCommands:null));
		root.elements.add(build_commandList(root,"onStop",c != null ? c.onStopCommands:null));
		return root;
	}
	
	/**
	 * Collects the onRun and onStop commands. For a repeated list, an error is reported and its
	 * commands are still appended to the same list. A missing name is reported, and the chapter is
	 * still created with a null name.
	 */
	protected Tour.Chapter parse_chapter(XMLElement x) throws InvalidXMLException{
		if(!"chapter".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'chapter'");
		}
		List<Command> onRunCommands = new ArrayList<Command>(), onStopCommands = new ArrayList<Command>();
		String name = x.attributes.get("name");
		if(name == null) 
			eH.reportError(x,new Attribute.Error("name","Name of chapter has to be defined!"));
		boolean onRun_f=false, onStop_f=false;
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			if("onRun".equals(((XMLElement) xx).name)){
				if(onRun_f){
					eH.reportError(xx,new Element.Error("Unexpected element! Duplicate instance of 'onRun' (Ignoring it)"));
				}
				((XMLElement) xx).found_labels = x.found_labels;
				onRunCommands.addAll(parse_commandlist((XMLElement)xx));
				onRun_f=true;
			}else if("onStop".equals(((XMLElement) xx).name)){
				if(onStop_f){
					eH.reportError(xx,new Element.Error("Unexpected element! Duplicate instance of 'onStop' (Ignoring it)"));
				}
				((XMLElement) xx).found_labels = x.found_labels;
				onStopCommands.addAll(parse_commandlist((XMLElement)xx));
				onStop_f=true;
			}else{
				eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
			}
		}
		if(!onRun_f) eH.reportError(x,new Element.Error("Missing element! 'onRun' has to be present here!"));
		if(!onStop_f) eH.reportError(x,new Element.Error("Missing element! 'onStop' has to be present here!"));
		return new Tour.Chapter(name,onRunCommands,onStopCommands);
	}

	
	/**
	 * Both command lists share the same allowed commands through build_commandList.
	 */
	public XMLElement build_onRun(XMLElement parent){
		return build_commandList(parent,"onRun");
	}
	
	public XMLElement build_onStop(XMLElement parent){
		return build_commandList(parent,"onStop");
	}
	
	/**
	 * Declares the five command element names. parse_commandlist accepts a child only when it is
	 * declared here, and then calls the parse_ method of the same name, so a new command needs an
	 * entry here and a matching parse_ method.
	 */
	protected XMLElement build_commandList(XMLElement parent, String name){
		XMLElement root = new XMLElement(parent, name);
		
		root.allowed_elements.add(new Element("setState",0,-1));
		root.allowed_elements.add(new Element("wait",0,-1));
		root.allowed_elements.add(new Element("setSub",0,-1));
		root.allowed_elements.add(new Element("clearSub",0,-1));
		root.allowed_elements.add(new Element("setGeometry",0,-1));
		return root;
	}
	
	/**
	 * Dispatches on the command's runtime class and keeps list order; any class outside the five
	 * handled ones throws.
	 */
	protected XMLElement build_commandList(XMLElement parent, String name, List<Command> cs) throws InvalidDataStructureException{
		XMLElement root = build_commandList(parent,name);
		if(cs != null)
		for(Command c : cs){
			if(c instanceof SetStateCommand)
				root.elements.add(build_setState(root,(SetStateCommand)c));
			else if(c instanceof SetSubCommand)
				root.elements.add(build_setSub(root,(SetSubCommand)c));
			else if(c instanceof ClearSubCommand)
				root.elements.add(build_clearSub(root,(ClearSubCommand)c));
			else if(c instanceof SetGeometryCommand)
				root.elements.add(build_setGeometry(root,(SetGeometryCommand)c));
			else if(c instanceof WaitCommand)
				root.elements.add(build_wait(root,(WaitCommand)c));
			else
				throw new InvalidDataStructureException("Unknown Command found!");
		}
		return root;
	}
	
	/**
	 * Finds each accepted child's parser by reflection as parse_<element name> taking one
	 * XMLElement, declared on the runtime class. The child gets the list's label set first so it
	 * can resolve refs. Any failure, including a missing method or a parser exception wrapped by
	 * invoke, is reported on the child and that command is left out, so one bad command does not
	 * stop the rest.
	 */
	protected List<Command> parse_commandlist(XMLElement x) throws InvalidXMLException{
		List<Command> cs = new ArrayList<Command>();
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			if(!x.allowed_elements.contains(new Element(((XMLElement) xx).name,0,1))){
				eH.reportError(xx,new Element.Error("Unexpected element '"+((XMLElement) xx).name+"'! (Ignoring it!)"));
				continue;
			}
			try {
				Method method;
				method = getClass().getDeclaredMethod("parse_"+((XMLElement) xx).name, XMLElement.class);
				((XMLElement) xx).found_labels = x.found_labels;
				Command c = (Command) method.invoke(this, xx);
				cs.add(c);
			} catch (Exception e) {
				eH.reportError(xx,new Element.Error("Unexpected error occurred while parsing element:"+e));
			}
		}
		return cs;
	}
	
	
	
	/**
	 * Declares ref as a label reference and resultState in the pipe-separated State format, both
	 * with no default.
	 */
	public XMLElement build_setState(XMLElement parent){
		XMLElement root = new XMLElement(parent,"setState");

		try {
			root.allowed_attributes.put("", new Attribute[]{
				new Attribute("ref",Attribute.Reference.class, null),
				new Attribute("resultState",State.class, null)
			});
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		return root;
	}
	
	/**
	 * Validates the command, then writes its target's label and its new state. A target with no
	 * label is reported to the error handler rather than thrown. A state whose length differs from
	 * the target's current state throws: a target whose getState gives [0, 1] rejects a new state
	 * of [2]. A null entry in the new state surfaces as InvalidDataStructureException through
	 * State's list constructor.
	 */
	protected XMLElement build_setState(XMLElement parent, SetStateCommand c) throws InvalidDataStructureException{
		XMLElement root = build_setState(parent);
		String ref = null;
		if(c == null) throw new InvalidDataStructureException("SetStateCommand must not be null!");
		if(c.e == null) throw new InvalidDataStructureException("SetStateCommand.e must not be null!");
		if(c.newState == null) throw new InvalidDataStructureException("SetStateCommand.newState must not be null!");
		
		
		ref = inv_refs != null ? inv_refs.get(c.e):null;
		
		
		if(ref == null)
			eH.reportError(root,new Attribute.Error("ref","Target reference has to match defined label!"));
		root.attributes.put("ref",ref);
		
		
		List<Long> validstate = c.e.getState(null);
		
		if(c.newState.size() != validstate.size())
			throw new InvalidDataStructureException("Invalid state length found. this:"+c.newState+"expected:"+validstate.size());
		try {
			root.attributes.put("resultState",new State(c.newState).toString());
		} catch (InvalidStateException e) {
			throw new InvalidDataStructureException("newState is not a valid state:"+e.getMessage());
		}
		return root;
	}
	
	/**
	 * Resolves ref in refs and parses resultState. The command's state is the target's current
	 * state list with its entries overwritten in order by the parsed values: current [0, 0] and
	 * resultState "1|2" give [1, 2]. Missing, unknown or malformed values are reported, and a
	 * length mismatch is reported before the copy.
	 */
	protected SetStateCommand parse_setState(XMLElement x) throws InvalidXMLException{
		if(!"setState".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'setState'");
		}
		UIElement refElement=null;
		String ref = x.attributes.get("ref");
		if(ref == null)
			eH.reportError(x, new Attribute.Error("ref","Target reference has to be defined"));
		
		refElement = refs.get(ref);
		if(refElement == null)
			eH.reportError(x, new Attribute.Error("ref","Unknown reference found: "+ref+". References have to be defined prior to use."));
		
		String stateStr = x.attributes.get("resultState");
		if(stateStr == null)
			eH.reportError(x, new Attribute.Error("resultState","Target state has to be defined!"));
		// Starts empty, so a malformed state that the catch below reports copies nothing.
		long stateArr[] = new long[0];
		List <Long> validstate = refElement.getState(null);
		try {
			stateArr = (long[])new State(stateStr).getValue();
		} catch (InvalidStateException e) {
			eH.reportError(x, new Attribute.Error("resultState","Invalid state definition found: "+stateStr));
		}
		if(stateArr.length != validstate.size())
			eH.reportError(x, new Attribute.Error("resultState","Invalid state length found. this:"+stateArr.length+"expected:"+validstate.size()));
		for(int i=0;i<stateArr.length;i++){
			validstate.set(i, stateArr[i]);
		}
		
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
		}
		
		return new SetStateCommand(refElement, validstate);
	}
	
	
	/**
	 * Declares ref plus a Geometry group whose pos, size and rotation defaults describe an element
	 * that is not moved or scaled.
	 */
	public XMLElement build_setGeometry(XMLElement parent){
		XMLElement root = new XMLElement(parent, "setGeometry");
		
		try {
			root.allowed_attributes.put("", new Attribute[]{
					new Attribute("ref", Attribute.Reference.class, null),
			});
			root.allowed_attributes.put("Geometry", new Attribute[]{
					new Attribute("pos", Vec3F.class, "0.0000 0.0000 0.0000"),
					new Attribute("size", Vec3F.class, "1.0000 1.0000 1.0000"),
					new Attribute("rotation", Matrix33F.class, "1.0000 0.0000 0.0000 0.0000\n0.0000 1.0000 0.0000 0.0000\n0.0000 0.0000 1.0000 0.0000\n0.0000 0.0000 0.0000 1.0000"),
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return root;
	}
	
	/**
	 * Unlike setState, a target with no label throws here. The command's matrix is split into
	 * position, per-axis size and unit-axis rotation, and each value is written with four
	 * decimals; a null matrix writes the identity values.
	 */
	protected XMLElement build_setGeometry(XMLElement parent, SetGeometryCommand c) throws InvalidDataStructureException{
		XMLElement root = build_setGeometry(parent);
		String ref = null;
		if(c == null) throw new InvalidDataStructureException("SetGeometryCommand must not be null");
		if(c.e == null) throw new InvalidDataStructureException("SetGeometryCommand.e must not be null");
		
		
		ref = inv_refs != null ? inv_refs.get(c.e) : null;
		
		
		if(ref == null)
			throw new InvalidDataStructureException("Target reference has to match defined label!");
		root.attributes.put("ref",ref);


		float[] pos = new float[3];
		float[] size = new float[3];
		float[] rotation = new float[9];
		split_geometry(c != null? c.newGeometry:null,pos,size,rotation);
		root.attributes.put("pos", String.format("%.4f", pos[0])+" "+
				String.format("%.4f", pos[1])+" "+
				String.format("%.4f", pos[2]));
		root.attributes.put("size", String.format("%.4f", size[0])+" "+
				String.format("%.4f", size[1])+" "+
				String.format("%.4f", size[2]));
		root.attributes.put("rotation", String.format("%.4f", rotation[0])+" "+
				String.format("%.4f", rotation[1])+" "+
				String.format("%.4f", rotation[2])+" "+
				String.format("%.4f", rotation[3])+" "+
				String.format("%.4f", rotation[4])+" "+
				String.format("%.4f", rotation[5])+" "+
				String.format("%.4f", rotation[6])+" "+
				String.format("%.4f", rotation[7])+" "+
				String.format("%.4f", rotation[8]));
		return root;
	}
	
	/**
	 * Geometry is read from the element's attributes through parse_geometry. An unknown ref is
	 * reported, and the command is still created with a null target.
	 */
	protected SetGeometryCommand parse_setGeometry(XMLElement x) throws InvalidXMLException{
		if(!"setGeometry".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'setGeometry'");
		}
		float[] geometry = parse_geometry(x);
		UIElement refElement=null;
		String ref = x.attributes.get("ref");
		if(ref == null)
			eH.reportError(x, new Attribute.Error("ref","Target reference has to match defined label!"));

		refElement = refs.get(ref);
		if(refElement == null)
			eH.reportError(x, new Attribute.Error("ref","Unknown reference found: "+ref+". Target reference has to match defined label!"));
		
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
		}
		return new SetGeometryCommand(refElement,geometry);
	}

	
	/**
	 * Declares the subtitle text attribute with no default.
	 */
	public XMLElement build_setSub(XMLElement parent){
		XMLElement root = new XMLElement(parent,"setSub");

		try {
			root.allowed_attributes.put("", new Attribute[]{
				new Attribute("text",Attribute.Text.class, null)
			});
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		return root;
	}
	
	/**
	 * Only the text is written; the text handler has no place in the markup.
	 */
	protected XMLElement build_setSub(XMLElement parent, SetSubCommand c) throws InvalidDataStructureException{
		XMLElement root = build_setSub(parent);
		if(c == null) throw new InvalidDataStructureException("SetSubCommand must not be null");
		if(c.newText == null) throw new InvalidDataStructureException("SetSubCommand.newText must not be null");
		root.attributes.put("text",c.newText);
		return root;
	}
	
	/**
	 * A missing text is reported, and the command is still created with null text and the shared
	 * text handler.
	 */
	protected SetSubCommand parse_setSub(XMLElement x) throws InvalidXMLException{
		if(!"setSub".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'setSub'");
		}
		String text = x.attributes.get("text");
		if(text == null)
			eH.reportError(x, new Attribute.Error("text", "A subtitle text has to be defined!"));
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
		}
		
		return new SetSubCommand(th,text);
	}
	
	
	/**
	 * clearSub declares no attributes and no children.
	 */
	public XMLElement build_clearSub(XMLElement parent){
		return new XMLElement(parent,"clearSub");
	}
	
	protected XMLElement build_clearSub(XMLElement parent, ClearSubCommand c){
		return build_clearSub(parent);
	}
	
	/**
	 * Only reports stray children; the command needs nothing from the element except the shared
	 * text handler.
	 */
	protected ClearSubCommand parse_clearSub(XMLElement x) throws InvalidXMLException{
		if(!"clearSub".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'clearSub'");
		}
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
		}
		return new ClearSubCommand(th);
	}
	
	
	/**
	 * Declares delay as an integer attribute with no default.
	 */
	public XMLElement build_wait(XMLElement parent){
		XMLElement root = new XMLElement(parent,"wait");

		try {
			root.allowed_attributes.put("", new Attribute[]{
				new Attribute("delay",Attribute.Int.class,null)
			});
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		return root;
	}
	
	/**
	 * Writes the delay as a decimal integer string, so 1500 becomes "1500".
	 */
	protected XMLElement build_wait(XMLElement parent, WaitCommand c) throws InvalidDataStructureException{
		XMLElement root = build_wait(parent);
		if(c == null) throw new InvalidDataStructureException("WaitCommand must not be null!");
		root.attributes.put("delay",Long.toString(c.delay));
		return root;
	}
	
	
	/**
	 * Parses delay as a long, so delay="250" gives a WaitCommand of 250. An absent value is
	 * reported twice, once as missing and once when Long.parseLong rejects null, and the command
	 * then waits 0.
	 */
	protected WaitCommand parse_wait(XMLElement x) throws InvalidXMLException{
		if(!"wait".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'wait'");
		}
		long delay = 0;
		String delay_ = x.attributes.get("delay");
		if(delay_ == null)
			eH.reportError(x,new Attribute.Error("delay", "The waiting time has to be defined!"));
		try{
			delay = Long.parseLong(delay_);
		}catch(Exception e){
			eH.reportError(x, new Attribute.Error("delay", "Given value has to be a valid integer"));
		}
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
		}
		return new WaitCommand(delay);
		
	}
	
	
	/**
	 * Declares the tracker type, defaulting to daro.tracker.raw, and target and data files that
	 * may each repeat from zero.
	 */
	public XMLElement build_tracker(XMLElement parent){
		XMLElement root = new XMLElement(parent,"tracker");

		try {
			root.allowed_attributes.put("", new Attribute[]{
				new Attribute("type", Attribute.Text.class, "daro.tracker.raw")
			});
		} catch (Exception e) {
			 e.printStackTrace();
		}
		root.allowed_elements.add(new Element("targetfile",0,-1));
		root.allowed_elements.add(new Element("datafile",0,-1));
		
		return root;
	}
	
	/**
	 * Requires a type, and writes target files before data files; null file lists are skipped.
	 */
	protected XMLElement build_tracker(XMLElement parent, TrackerInfo i) throws InvalidDataStructureException{
		XMLElement root = build_tracker(parent);
		if(i == null) throw new InvalidDataStructureException("TrackerInfo must not be null!");
		if(i.type == null) throw new InvalidDataStructureException("TrackerInfo.type must not be null!");
		root.attributes.put("type", i.type);
		if(i.targetFiles != null)
		for(TargetFile f : i.targetFiles)
			root.elements.add(build_targetfile(root,f));
		if(i.dataFiles != null)
		for(DataFile f : i.dataFiles)
			root.elements.add(build_datafile(root,f));
		return root;
	}
	
	
	/**
	 * An absent type falls back to the same daro.tracker.raw default that the skeleton declares.
	 * Files are collected in document order, and other children are reported.
	 */
	protected TrackerInfo parse_tracker(XMLElement x) throws InvalidXMLException{
		if(!"tracker".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'tracker'");	
		}
		String type = x.attributes.get("type");
		if(type == null){
			type = "daro.tracker.raw";
		}
		List<TrackerInfo.TargetFile> tf = new ArrayList<TrackerInfo.TargetFile>();
		List<TrackerInfo.DataFile> df = new ArrayList<TrackerInfo.DataFile>();
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			if("targetfile".equals(((XMLElement) xx).name)){
				tf.add(parse_targetfile((XMLElement)xx));
			}else if("datafile".equals(((XMLElement) xx).name)){
				df.add(parse_datafile((XMLElement) xx));
			}else{
				eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));	
			}
		}
		return new TrackerInfo(type,tf,df);
	}
	
	
	/**
	 * Declares name, type and width, then the src and archive Data group through
	 * add_content_src_defaults.
	 */
	public XMLElement build_targetfile(XMLElement parent){
		XMLElement root = new XMLElement(parent,"targetfile");
		
		try {
			root.allowed_attributes.put("", new Attribute[]{
				new Attribute("name"	, Attribute.Text.class 	, null),
				new Attribute("type"	, Attribute.Text.class 	, null),
				new Attribute("width"	, Attribute.Flt.class 	, null),
			});
		} catch (Exception e) {
			 e.printStackTrace();
		}
		add_content_src_defaults(root);
		return root;
	}
	
	/**
	 * Name, type and src are required. Width is written with four decimals, and src is mapped back
	 * to its original URI path, with any archive query value going to archive.
	 */
	protected XMLElement build_targetfile(XMLElement parent, TargetFile f) throws InvalidDataStructureException{
		XMLElement root = build_targetfile(parent);
		if(f == null) throw new InvalidDataStructureException("TargetFile must not be null!");
		if(f.name == null) throw new InvalidDataStructureException("TargetFile.name must not be null!");
		if(f.type == null) throw new InvalidDataStructureException("TargetFile.type must not be null!");
		if(f.src == null) throw new InvalidDataStructureException("TargetFile.src must not be null!");
		root.attributes.put("name", f.name);
		root.attributes.put("type", f.type);
		root.attributes.put("width", String.format("%.4f", f.width));
		add_content_src_defaults(root,f.src);
		return root;
	}
	
	
	/**
	 * Resolves the file with priority -1. Width defaults to 100 and keeps that value when it is
	 * missing or not a float, and both cases are reported; width "0.25" gives 0.25. The target
	 * file stores the resolved file's absolute path, which after a failed lookup is that of the
	 * empty File.
	 */
	protected TrackerInfo.TargetFile parse_targetfile(XMLElement x) throws InvalidXMLException{
		if(!"targetfile".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'targetfile'");
		}
		File srcfile = parse_content_src_defaults(x,-1)[1];
		String name = x.attributes.get("name");
		String type = x.attributes.get("type");
		String width_ = x.attributes.get("width");
		if(name == null)
			eH.reportError(x, new Attribute.Error("name", "A name for the target has to be defined!"));
		if(type == null)
			eH.reportError(x, new Attribute.Error("type", "A type for the target has to be defined!"));
		float width = 100;
		if(width_ == null)
			eH.reportError(x, new Attribute.Error("width", "A width for the target has to be defined!"));
		else{
			try{
				width = Float.parseFloat(width_);
			}catch(NumberFormatException e){
				eH.reportError(x, new Attribute.Error("width", "Value invalid. Has to be float."));
			}
		}
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
		}
		return new TargetFile(
				name,
				srcfile.getAbsolutePath(),
				type,
				width);
	}
	
	
	/**
	 * Declares the data file type plus the Data group.
	 */
	public XMLElement build_datafile(XMLElement parent){
		XMLElement root = new XMLElement(parent,"datafile");
		
		try {
			root.allowed_attributes.put("", new Attribute[]{
				new Attribute("type", Attribute.Text.class, null)
			});
		} catch (Exception e) {
			 e.printStackTrace();
		}
		add_content_src_defaults(root);
		return root;
	}
	
	/**
	 * Type and src are checked before the skeleton is created, so invalid input throws before
	 * anything is built.
	 */
	protected XMLElement build_datafile(XMLElement parent, DataFile f) throws InvalidDataStructureException{
		if(f == null) throw new InvalidDataStructureException("DataFile must not be null!");
		if(f.type == null) throw new InvalidDataStructureException("DataFile.type must not be null!");
		if(f.src == null) throw new InvalidDataStructureException("DataFile.src must not be null!");
		XMLElement root = build_datafile(parent);
		root.attributes.put("type", f.type);
		add_content_src_defaults(root,f.src);
		return root;
	}
	
	/**
	 * Resolves the file the same way as parse_targetfile, with priority -1. A missing type is
	 * reported, and the file is kept with a null type.
	 */
	protected TrackerInfo.DataFile parse_datafile(XMLElement x) throws InvalidXMLException{
		if(!"datafile".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'datafile'");
		}
		File srcfile = parse_content_src_defaults(x, -1)[1];
		String type = x.attributes.get("type");
		if(type == null)
			eH.reportError(x, new Attribute.Error("type", "A type for the target has to be defined!"));
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
		}
		return new DataFile(
				srcfile.getAbsolutePath(),
				type);
	}
	
	
	/**
	 * Declares an optional name plus exactly one targets child and one contents child.
	 */
	public XMLElement build_environment(XMLElement parent){
		XMLElement root = new XMLElement(parent,"environment");
		try {
			root.allowed_attributes.put("", new Attribute[]{
				new Attribute("name", Attribute.Text.class, "")
			});
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		root.allowed_elements.add(new Element("targets",1,1));
		root.allowed_elements.add(new Element("contents",1,1));
		return root;
	}
	
	/**
	 * Writes the name only when it is set. Content comes from e.elements.content, and a null
	 * elements container writes an empty contents element.
	 */
	protected XMLElement build_environment(XMLElement parent, Environment e) throws InvalidDataStructureException{
		if(e == null) throw new InvalidDataStructureException("Evironment must not be null!");
		XMLElement root = build_environment(parent);
		if(e.name != null)
			root.attributes.put("name", e.name);
		root.elements.add(build_targets(root,e.targets));
		root.elements.add(build_contents(root,e.elements != null? e.elements.content:null));
		return root;
	}

	/**
	 * Parses only the first targets element; a later one is reported and skipped. Every contents
	 * element is parsed and appended, and its labels are added to the environment's set so
	 * parse_manifest can pass them on. Missing targets or contents are reported, and the
	 * environment is still built.
	 */
	protected Environment parse_environment(XMLElement x) throws InvalidXMLException{
		if(!"environment".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'environment'");
		}
		
		List<Target> targets = new ArrayList<Target>();
		List<UIElement> content = new ArrayList<UIElement>();
		boolean targets_f = false, contents_f = false;
		for(XMLPart xx : x.elements){
					if(!(xx instanceof XMLElement)) continue;
					if("targets".equals(((XMLElement) xx).name)){
						if(targets_f){
							eH.reportError(xx,new Element.Error("Unexpected element! There should be only a single 'targets' element, but found another one. (Ignoring it)"));
						}else{
							
							for(XMLPart xxx : ((XMLElement) xx).elements){
								if(!(xxx instanceof XMLElement)) continue;
								if(((XMLElement) xxx).name.equals("target")){
									targets.add(parse_target((XMLElement)xxx));
								}else{
									eH.reportError(xxx,new Element.Error("Unexpected element! (Ignoring it)"));	
								}
							}
						
						}
						targets_f = true;
						// This check also runs for a skipped duplicate, and fires then if the
						// first targets element held no target.
						if(targets.isEmpty())
							eH.reportError(xx, new Element.Error("No targets found, but expecting at least one."));
					}else if("contents".equals(((XMLElement) xx).name)){
						if(contents_f){
							eH.reportError(xx,new Element.Error("Unexpected element! There should be only a single 'contents' element, but found another one. (Ignoring it)"));
						}
						content.addAll(parse_contents((XMLElement) xx));
						x.found_labels.addAll(((XMLElement) xx).found_labels);
						contents_f = true;
					}else{
						eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
					}
		}
		if(!contents_f) eH.reportError(x,new Element.Error("Missing element! There should be only a single 'contents' element being present here, but none found!"));
		if(!targets_f) eH.reportError(x,new Element.Error("Missing element! There should be only a single 'targets' element being present here, but none found!"));
		String name = x.attributes.get("name");
		return new Environment(name,targets,content);
	}
	
	
	
	
	/**
	 * Identity 4x4 matrix of 16 floats. Entries 0-2, 4-6 and 8-10 are the three axis columns and
	 * 12-14 the position, the layout that split_geometry and parse_geometry use. The shown code
	 * only ever uses clones of it.
	 */
	protected final float[] default_geom = new float[]{1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};
	
	/**
	 * Declares targets with a minimum count of one.
	 */
	public XMLElement build_targets(XMLElement parent){
		XMLElement root = new XMLElement(parent,"targets");
		root.allowed_elements.add(new Element("target",1,-1));
		
		return root;
	}
	
	/**
	 * A null list writes an empty targets element, which parse_environment reports as having no
	 * targets.
	 */
	protected XMLElement build_targets(XMLElement parent, List<Target> ts) throws InvalidDataStructureException{
		XMLElement root = build_targets(parent);
		if(ts == null) ts = new ArrayList<Target>();
		for(Target t: ts)
			root.elements.add(build_target(root,t));
		return root;
	}
	
	
	/**
	 * Declares a name with no default and a geometry group that holds only pos and rotation;
	 * targets carry no size.
	 */
	public XMLElement build_target(XMLElement parent){
		XMLElement root = new XMLElement(parent,"target");
		
		try {
			root.allowed_attributes.put("", new Attribute[]{
				new Attribute("name", Attribute.Text.class, null),
			});
			root.allowed_attributes.put("geometry", new Attribute[]{
					new Attribute("pos",	Vec3F.class		,"0.0000 0.0000 0.0000"),
					new Attribute("rotation",Matrix33F.class	,"1.0000 0.0000 0.0000 0.0000\n0.0000 1.0000 0.0000 0.0000\n0.0000 0.0000 1.0000 0.0000\n0.0000 0.0000 0.0000 1.0000"),
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return root;
	}
	
	/**
	 * Writes name, position and rotation. The rotation from split_geometry has unit-length axes,
	 * so any scale in the target's matrix is not written.
	 */
	protected XMLElement build_target(XMLElement parent, Target t) throws InvalidDataStructureException{
		XMLElement root = build_target(parent);
		if(t == null) throw new InvalidDataStructureException("Target must not be null!");
		if(t.name == null) throw new InvalidDataStructureException("Target.name must not be null!");
		root.attributes.put("name", t.name);
		
		float[] pos = new float[3];
		float[] size = new float[3];
		float[] rotation = new float[9];
		split_geometry(t.geometry,pos,size,rotation);
		root.attributes.put("pos", String.format("%.4f", pos[0])+" "+
				String.format("%.4f", pos[1])+" "+
				String.format("%.4f", pos[2]));
		root.attributes.put("rotation", String.format("%.4f", rotation[0])+" "+
				String.format("%.4f", rotation[1])+" "+
				String.format("%.4f", rotation[2])+" "+
				String.format("%.4f", rotation[3])+" "+
				String.format("%.4f", rotation[4])+" "+
				String.format("%.4f", rotation[5])+" "+
				String.format("%.4f", rotation[6])+" "+
				String.format("%.4f", rotation[7])+" "+
				String.format("%.4f", rotation[8]));
		return root;
	}
	
	
	/**
	 * An empty name is reported like a missing one. Geometry comes from parse_geometry, so any
	 * geometry, pos, rotation, size or per-axis attribute present is applied.
	 */
	protected Target parse_target(XMLElement x) throws InvalidXMLException{
		if(!"target".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'target'");
		}
		String name = x.attributes.get("name");
		if(name == null || name.isEmpty())
			eH.reportError(x,new Attribute.Error("name", "A target name has to be defined!"));
		float[] geom = parse_geometry(x);
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
		}
		return new Target(name,geom);
	}
	
	
	
	/**
	 * Declares the attributes every content element shares: visible defaulting to true, an
	 * optional label, and a Geometry group. put replaces any group of the same name, so a caller's
	 * own groups must use other names, such as Links, Media, Labels or States.
	 */
	protected void add_uielement_defaults(XMLElement root){
		try{
			root.allowed_attributes.put("",new Attribute[]{
				new Attribute("visible"		, Attribute.Bool.class	, "true"),
				new Attribute("label"		, Attribute.Text.class	, ""),	
			});
			root.allowed_attributes.put("Geometry",new Attribute[]{
				new Attribute("pos"		, Vec3F.class			, "0.0000 0.0000 0.0000"),
				new Attribute("size"	, Vec3F.class			, "1.0000 1.0000 1.0000"),
				new Attribute("rotation", Matrix33F.class		, "1.0000 0.0000 0.0000 0.0000 1.0000 0.0000 0.0000 0.0000 1.0000"),	
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes visibility, the label when inv_refs has one for the object, and the geometry split
	 * into pos, size and rotation with four decimals. With a null matrix the written values are 0
	 * 0 0, 1 1 1 and the identity rotation.
	 */
	protected void add_uielement_defaults(XMLElement root, UIElement c)
			throws InvalidDataStructureException{
		if(c == null) throw new InvalidDataStructureException("UIElement must not be null!");
		add_uielement_defaults(root);
		
		root.attributes.put("visible",c.visible?"true":"false");
		
		String label = inv_refs!=null?inv_refs.get(c):null;
		
		if(label != null)
			root.attributes.put("label",label);
		

		float[] pos = new float[3];
		float[] size = new float[3];
		float[] rotation = new float[9];
		split_geometry(c.geometry,pos,size,rotation);
		root.attributes.put("pos", new Vec3F(pos).toString());
		root.attributes.put("size",new Vec3F(size).toString());
		root.attributes.put("rotation", new Matrix33F(rotation).toString());
		
	}
	
	/**
	 * Applies the shared attributes to an element that is already constructed. Only the exact text
	 * true makes it visible, so an absent value or one such as TRUE hides it. A non-empty label is
	 * recorded in refs and in found_labels; a label already taken is reported and stays with its
	 * first holder. The parsed geometry replaces whatever matrix the constructor set.
	 */
	protected void parse_uielements_defaults(XMLElement x, UIElement u) throws InvalidXMLException{
		String visibility = x.attributes.get("visible");
		String label = x.attributes.get("label");

		
		u.setVisible("true".equals(visibility));
		
		if(label != null && !label.isEmpty()){
			if(refs.containsKey(label)){
				eH.reportError(x,new Attribute.Error("label","Label already exists for another element, but has to be unique!"));
			}else{
				x.found_labels.add(label);
				refs.put(label, u);
			}
		}

		
		float[] geom = parse_geometry(x);
		u.setGeometry(geom);
	}
	
	
	
	
	/**
	 * Declares the seven content element names; parse_contents accepts only these and dispatches
	 * each one to the parse_ method of the same name.
	 */
	public XMLElement build_contents(XMLElement parent){
		XMLElement root = new XMLElement(parent,"contents");
		root.allowed_elements.add(new Element("imageContent",0,-1));
		root.allowed_elements.add(new Element("videoContent",0,-1));
		root.allowed_elements.add(new Element("audioContent",0,-1));
		root.allowed_elements.add(new Element("modelContent",0,-1));
		root.allowed_elements.add(new Element("button",0,-1));
		root.allowed_elements.add(new Element("gallery",0,-1));
		root.allowed_elements.add(new Element("stateContainer",0,-1));
		return root;
	}
	
	/**
	 * Dispatches on runtime class with the first matching branch winning, and VideoPlayerContainer
	 * is tested after VideoContent. Unknown types throw.
	 */
	protected XMLElement build_contents(XMLElement parent, List<UIElement> contents) throws InvalidDataStructureException{
		XMLElement root = build_contents(parent);
		if(contents != null)
			for(UIElement e: contents){
				if(e instanceof ImageContent)
					root.elements.add(build_imageContent(root,(ImageContent)e));
				else if(e instanceof VideoContent)
					root.elements.add(build_videoContent(root,(VideoContent)e));
				else if(e instanceof VideoPlayerContainer)
					root.elements.add(build_videoContent(root,(VideoPlayerContainer)e));
				else if(e instanceof AudioContent)
					root.elements.add(build_audioContent(root,(AudioContent)e));
				else if(e instanceof Model)
					root.elements.add(build_modelContent(root,(Model)e));
				else if(e instanceof GalleryView)
					root.elements.add(build_gallery(root,(GalleryView)e));
				else if(e instanceof StateContainer)
					root.elements.add(build_stateContainer(root,(StateContainer)e));
				else if(e instanceof Button)
					root.elements.add(build_button(root,(Button)e));
				else throw new InvalidDataStructureException("Unknown UIElement found!");
			}
		return root;
	}
	
	/**
	 * Uses the same reflection dispatch as parse_commandlist. After each element is parsed, its
	 * found labels are merged into this contents set, so the enclosing environment, gallery or
	 * state container can pass them up. A parser that throws is reported on its element, and that
	 * element is left out.
	 */
	protected List<UIElement> parse_contents(XMLElement x) throws InvalidXMLException{
		if(!"contents".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'contents'");
		}
		List<UIElement> contents = new ArrayList<UIElement>();
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			if(!x.allowed_elements.contains(new Element(((XMLElement) xx).name,0,1))){
				eH.reportError(xx,new Element.Error("Unexpected element '"+((XMLElement) xx).name+"'! (Ignoring it!)"));
				continue;
			}
			try {
				Method method = getClass().getDeclaredMethod("parse_"+((XMLElement) xx).name, XMLElement.class);
				contents.add((UIElement)method.invoke(this, xx));
				x.found_labels.addAll(((XMLElement) xx).found_labels);
			} catch (InvocationTargetException e) {
				eH.reportError(xx,new Element.Error("Error occured while parsing element +'"+((XMLElement) xx).name+"'"));
				e.printStackTrace();
			} catch (Exception e) {
				eH.reportError(xx,new Element.Error("Error occured while parsing element +'"+((XMLElement) xx).name+"'"+e));
			}
		}
		return contents;
	}
	
	
	/**
	 * Declares the shared UI attributes, the Data group, and a Links group whose file, href and
	 * type describe what the image opens.
	 */
	public XMLElement build_imageContent(XMLElement parent){
		XMLElement root = new XMLElement(parent,"imageContent");
		add_uielement_defaults(root);
		add_content_src_defaults(root);
		
		try {
			root.allowed_attributes.put("Links",new Attribute[]{
					new Attribute("file",Attribute.URI.class,""),
					new Attribute("href",Attribute.URI.class,""),
					new Attribute("type",Attribute.Text.class,""),
				});
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return root;
	}
	
	protected XMLElement build_imageContent(XMLElement parent, ImageContent e) throws InvalidDataStructureException{
		if(e == null) throw new InvalidDataStructureException("ImageContent must not be null!");
		XMLElement root = build_imageContent(parent);
		add_uielement_defaults(root,e);
		
		add_content_src_defaults(root,e.bitMap.filename);
		
		// generate Links for imageContent
		if(e.ref!=null){
			String filename = "";
			String href = "";
			try{
				if(e.ref.startsWith("file://")){
					filename = cm.getURI(new File(URI.create(URIUtil.encodeQuery(e.ref)))).getPath();
				}else{
					href = e.ref;
				}
			}catch(URIException ue){
				System.out.println("Link ref can't be parsed.");
			}
			root.attributes.put("file",filename);
			root.attributes.put("href",href);
			root.attributes.put("type",e.type);
		}
		
		return root;
	}
	
	
	
	protected ImageContent parse_imageContent(XMLElement x) throws InvalidXMLException{
		if(!"imageContent".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'imageContent'");
		}
		
		File[] srcfile = parse_content_src_defaults(x,2);
		String href = x.attributes.get("href");
		String file = x.attributes.get("file");
		String type = x.attributes.get("type");

		MBitmap bitmap = MBitmap.createMBitmapFromFile(srcfile[1].getAbsolutePath(), null, 0);
		
		if(href != null && file != null){
			eH.reportError(x, new Attribute.Error("file", "Only define either 'href' or 'file', not both!"));
			eH.reportError(x, new Attribute.Error("href", "Only define either 'href' or 'file', not both!"));
		}
		
		if(file != null){
			File linkedfile;
			try{
				linkedfile = cm.getFile(URI.create(URIUtil.encodeQuery(file)),3);
			}catch(URIException e){
				eH.reportError(x,new Attribute.Error("file", "Invalid characters found!"));
				linkedfile = new File("");
			}
			href = "file://"+linkedfile.getAbsolutePath();
		}
		if(type == null){
			type = "";
		}
		
		if(href == null){
			href = "file://"+srcfile[1].getAbsolutePath();
			type = "image/*";
		}else{
			if(href.isEmpty()) href = null;
		}
		
		ImageContent ic = new ImageContent(null,bitmap, null,
				href,
				type);
		parse_uielements_defaults(x,ic);
		// Content is registered against the archive file when its source came from one, otherwise
		// against the source file; the other media parsers follow the same rule.
		if(srcfile[0] != null)
			cm.registerContent(srcfile[0],ic);
		else
			cm.registerContent(srcfile[1],ic);
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
		}
		return ic;
	}
	
	
	/**
	 * Declares the shared UI attributes, the Data group, and the Media flags autoPlay, isStream
	 * and showControls, all defaulting to false.
	 */
	public XMLElement build_videoContent(XMLElement parent){
		XMLElement root = new XMLElement(parent,"videoContent");
		add_uielement_defaults(root);
		add_content_src_defaults(root);
		
		try {
			root.allowed_attributes.put("Media",new Attribute[]{
					new Attribute("autoPlay"	,Attribute.Bool.class	,"false"),
					new Attribute("isStream"	,Attribute.Bool.class	,"false"),
					new Attribute("showControls",Attribute.Bool.class	,"false"),
				});
		
			
			root.allowed_attributes.put("Media",new Attribute[]{
					new Attribute("autoPlay"	,Attribute.Bool.class	,"false"),
					new Attribute("isStream"	,Attribute.Bool.class	,"false"),
					new Attribute("showControls",Attribute.Bool.class	,"false"),
				});
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return root;
	}
	
	/**
	 * A bare VideoContent is written with showControls false, and a VideoPlayerContainer with
	 * true; parse_videoContent uses that flag to decide whether to wrap the video again. autoPlay
	 * mirrors mWasPlaying.
	 */
	protected XMLElement build_videoContent(XMLElement parent, VideoContent e) throws InvalidDataStructureException{
		if(e == null) throw new InvalidDataStructureException("VideoContent must not be null!");
		XMLElement root = build_videoContent(parent);
		add_uielement_defaults(root,e);
		
		add_content_src_defaults(root, e.mMovieName);
		
		root.attributes.put("autoPlay", e != null && e.mWasPlaying?"true":"false");
		root.attributes.put("showControls", "false");
		return root;
	}
	
	/**
	 * Geometry, label and visibility come from the container, while the source and the autoplay
	 * flag come from its inner video.
	 */
	protected XMLElement build_videoContent(XMLElement parent, VideoPlayerContainer e) throws InvalidDataStructureException{
		if(e == null) throw new InvalidDataStructureException("VideoPlayerContainer must not be null!");
		if(e.vContent == null) throw new InvalidDataStructureException("VideoPlayerContainer.vContent must not be null!");
		
		XMLElement root = build_videoContent(parent);
		add_uielement_defaults(root,e);
		
		add_content_src_defaults(root, e.vContent.mMovieName);

		root.attributes.put("autoPlay", e != null && e.vContent != null && e.vContent.mWasPlaying?"true":"false");
		root.attributes.put("showControls", "true");
		return root;
	}
	
	
	/**
	 * Resolves the source with priority 2. With showControls true, the video is wrapped in a
	 * VideoPlayerContainer. Cache registration and the autoplay flag go to the inner VideoContent,
	 * while label, visibility and geometry go to the returned container, so a label refers to the
	 * container.
	 */
	protected UIElement parse_videoContent(XMLElement x) throws InvalidXMLException{
		if(!"videoContent".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'videoContent'");
		}
		boolean isStream = false;
		boolean autoPlay = "true".equals(x.attributes.get("autoPlay"));
		boolean showControls = "true".equals(x.attributes.get("showControls"));
		File[] file = null;
		String src = null;
		if(!isStream){
			file = parse_content_src_defaults(x,2);
			src = file[1].getAbsolutePath();
		}else{
			src = x.attributes.get("src");
			if(src == null)
				eH.reportError(x, new Attribute.Error("src", "src has to be defined for stream"));
			src = "";
		}
		UIElement result = null;
		VideoContent mc = null;
		if(showControls){
			mc = new VideoContent(null,src, null);
			result = new VideoPlayerContainer(null, mRes, mc, null);
		}else{
			mc = new VideoContent(null,src, null);
			result = mc;
		}
		if(!isStream){
			if(file[0] != null)
				cm.registerContent(file[0],mc);
			else
				cm.registerContent(file[1],mc);
		}
		if(autoPlay) mc.mWasPlaying = true;
		parse_uielements_defaults(x,result);
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
		}
		return result;
	}
	
	
	/**
	 * Declares the shared UI attributes, the Data group and a single autoPlay flag.
	 */
	public XMLElement build_audioContent(XMLElement parent){
		XMLElement root = new XMLElement(parent,"audioContent");
		add_uielement_defaults(root);
		add_content_src_defaults(root);
		
		try {
			root.allowed_attributes.put("Media",new Attribute[]{
					new Attribute("autoPlay"	,Attribute.Bool.class	,"false"),
				});
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return root;
	}
	
	/**
	 * Writes the audio source back as its original URI path, and autoPlay from mWasPlaying.
	 */
	protected XMLElement build_audioContent(XMLElement parent, AudioContent e) throws InvalidDataStructureException{
		if(e == null) throw new InvalidDataStructureException("AudioContent must not be null!");
		XMLElement root = build_audioContent(parent);
		add_uielement_defaults(root,e);
		add_content_src_defaults(root, e.mMovieName);
		root.attributes.put("autoPlay", e != null && e.mWasPlaying?"true":"false");
		return root;
	}
	
	
	/**
	 * Works like parse_videoContent without the player wrapper. The source is resolved with
	 * priority 2, the content is registered against its archive or its file, and autoPlay sets
	 * mWasPlaying.
	 */
	protected UIElement parse_audioContent(XMLElement x) throws InvalidXMLException{
		if(!"audioContent".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'audioContent'");
		}
		boolean isStream = false;
		boolean autoPlay = "true".equals(x.attributes.get("autoPlay"));
		File[] file = null;
		String src = null;
		if(!isStream){
			file = parse_content_src_defaults(x,2);
			src = file[1].getAbsolutePath();
		}else{
			src = x.attributes.get("src");
			if(src == null)
				eH.reportError(x, new Attribute.Error("src", "src has to be defined for stream"));
			src = "";
		}
		UIElement result = null;
		AudioContent mc = null;
		mc = new AudioContent(null,src, null);
		result = mc;
		if(!isStream){
			if(file[0] != null)
				cm.registerContent(file[0],mc);
			else
				cm.registerContent(file[1],mc);
		}
		if(autoPlay) mc.mWasPlaying = true;
		parse_uielements_defaults(x,result);
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
		}
		return result;
	}
	
	
	
	
	/**
	 * Declares the shared UI attributes, the Data group, and normalize defaulting to true.
	 */
	public XMLElement build_modelContent(XMLElement parent){
		XMLElement root = new XMLElement(parent,"modelContent");
		add_uielement_defaults(root);
		add_content_src_defaults(root);
		
		try {
			root.allowed_attributes.put("Model", new Attribute[]{
					new Attribute("normalize", Attribute.Bool.class, "true"),
				});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return root;
	}
	
	/**
	 * The model's file is rebuilt from srcPath and filename before the cache lookup. normalize is
	 * written false only when the model has it turned off.
	 */
	protected XMLElement build_modelContent(XMLElement parent, Model e) throws InvalidDataStructureException{
		if(e == null) throw new InvalidDataStructureException("ModelContent must not be null!");
		if(e.srcPath == null) throw new InvalidDataStructureException("ModelContent.srcPath must not be null!");
		if(e.filename == null) throw new InvalidDataStructureException("ModelContent.filename must not be null!");
		XMLElement root = build_modelContent(parent);
		add_uielement_defaults(root,e);
		add_content_src_defaults(root,new File(e.srcPath,e.filename).getAbsolutePath());
		root.attributes.put("normalize", e != null && !e.normalize?"false":"true");
		return root;
	}
	
	
	/**
	 * Derives srcPath from the cached original URI of the model file: the path up to its last
	 * slash, plus a slash. Without an archive, "/models/chair.obj" gives "/models/". With an
	 * archive, that folder is resolved inside the archive folder and written as a file URI string
	 * ending in a slash. normalize is true only for the exact text true.
	 */
	protected Model parse_modelContent(XMLElement x) throws InvalidXMLException{
		if(!"modelContent".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'modelContent'");
		}
		boolean normalize = "true".equals(x.attributes.get("normalize"));
		File file[] = null;
		file = parse_content_src_defaults(x, 2);
		File archivefile = file[0];
		File srcfile = file[1];
		
		String srcPath;
		if(archivefile == null){
			URI uri = cm.getURI(srcfile);
			srcPath = "";
			// A path with no slash leaves srcPath empty, so it becomes just "/".
			if(uri.getPath()!=null && uri.getPath().length()>0){
				int endIndex = uri.getPath().lastIndexOf("/");
				if (endIndex != -1)  
				{
				    srcPath = uri.getPath().substring(0, endIndex); 
				}
			}
			srcPath +="/";
		}else{
			URI uri = cm.getURI(srcfile);
			
			srcPath = "";
			if(uri != null && uri.getPath().length()>0){
				int endIndex = uri.getPath().lastIndexOf("/");
				if (endIndex != -1)  
				{
				    srcPath = uri.getPath().substring(0, endIndex); 
				}
			}
			
			srcPath = new File(archivefile, srcPath).toURI().toString()+"/";
		}
		Model m = new Model(null,srcfile.getAbsolutePath(),srcPath,  null,normalize);
		parse_uielements_defaults(x,m);
		if(archivefile == null)
			cm.registerContent(srcfile, m);
		else
			cm.registerContent(archivefile, m);
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
		}
		return m;
	}
	
	
	/**
	 * Declares the shared UI attributes and exactly one nested contents element.
	 */
	public XMLElement build_gallery(XMLElement parent){
		XMLElement root = new XMLElement(parent,"gallery");
		add_uielement_defaults(root);
		root.allowed_elements.add(new Element("contents",1,1));
		
		return root;
	}
	
	/**
	 * Nests the gallery's items through build_contents, so they are dispatched exactly like
	 * top-level content.
	 */
	protected XMLElement build_gallery(XMLElement parent, GalleryView e) throws InvalidDataStructureException{
		if(e == null) throw new InvalidDataStructureException("GalleryView must not be null!");
		XMLElement root = build_gallery(parent);
		add_uielement_defaults(root,e);
		root.elements.add(build_contents(root,e.content));
		return root;
	}
	

	/**
	 * Parses the nested contents, merging their labels and appending the items of any repeated
	 * contents element. The gallery starts from a clone of the identity matrix, which
	 * parse_uielements_defaults then replaces with the parsed geometry.
	 */
	protected GalleryView parse_gallery(XMLElement x) throws InvalidXMLException{
		if(!"gallery".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'gallery'");
		}
		List<UIElement> content = new ArrayList<UIElement>();
		boolean contents_f=false;
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			if("contents".equals(((XMLElement) xx).name)){
				if(contents_f){
					eH.reportError(xx,new Element.Error("Unexpected element! Duplicate occurence of 'contents' found! (Ignoring it)"));
				}
				content.addAll(parse_contents((XMLElement)xx));
				x.found_labels.addAll(((XMLElement)xx).found_labels);
				contents_f=true;
			}else{
				eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
			}
		}
		if(!contents_f) eH.reportError(x,new Element.Error("Missing element! 'contents' has to be present! (Ignoring it)"));
		GalleryView gv = new GalleryView( null, mRes,content,default_geom.clone());
		parse_uielements_defaults(x,gv);
		return gv;
	}
	
	
	
	/**
	 * Declares label texts and text size in Labels, and in Style either a predefined set number or
	 * four state image URIs, then the shared UI attributes. Because the state attributes sit in
	 * Style, add_content_src_defaults later gives the Data group only archive.
	 */
	public XMLElement build_button(XMLElement parent){
		XMLElement root = new XMLElement(parent,"button");
		
		try {
			root.allowed_attributes.put("Labels",new Attribute[]{
					new Attribute("labelDefault"	,Attribute.Text.class	,""),
					new Attribute("labelPressed"	,Attribute.Text.class	,""),
					new Attribute("labelActivated"	,Attribute.Text.class	,""),
					new Attribute("labelDisabled"	,Attribute.Text.class	,""),
					new Attribute("textSize"	,Attribute.Int.class	,""),
				});
			root.allowed_attributes.put("Style",new Attribute[]{
					new Attribute("predefined"	,Attribute.Int.class	,""),
					new Attribute("defaultState", Attribute.URI.class, ""),
					new Attribute("pressedState", Attribute.URI.class, ""),
					new Attribute("activatedState", Attribute.URI.class, ""),
					new Attribute("disabledState", Attribute.URI.class, ""),
				});
		} catch (Exception e) {
			e.printStackTrace();
		}
		add_uielement_defaults(root);
		return root;
	}
	
	/**
	 * Reads the four state images from b.content in the order default, pressed, activated,
	 * disabled, casting each one to ImageContent. textSize takes the size of the last state that
	 * has a text, and is written only when positive. A button matching a predefined set writes
	 * only the set number; otherwise each state's image path is written, and any two that carry an
	 * archive must name the same one.
	 */
	protected XMLElement build_button(XMLElement parent, Button b) throws InvalidDataStructureException{
		if(b == null) throw new InvalidDataStructureException("Button must not be null!");
		XMLElement root = build_button(parent);
		
		ImageContent defaultBitmap = (ImageContent)b.content.get(0);
		ImageContent pressedBitmap = (ImageContent)b.content.get(1);
		ImageContent activatedBitmap = (ImageContent)b.content.get(2);
		ImageContent disabledBitmap = (ImageContent)b.content.get(3);
		int textSize = 0;
		if(defaultBitmap!=null && defaultBitmap.bitMap!=null && defaultBitmap.bitMap.text!=null) {
			textSize = defaultBitmap.bitMap.textSize;
			root.attributes.put("labelDefault", defaultBitmap.bitMap.text);
		}
		if(pressedBitmap!=null && pressedBitmap.bitMap!=null && pressedBitmap.bitMap.text!=null) {
			textSize = pressedBitmap.bitMap.textSize;
			root.attributes.put("labelPressed", pressedBitmap.bitMap.text);
		}
		if(activatedBitmap!=null && activatedBitmap.bitMap!=null && activatedBitmap.bitMap.text!=null) {
			textSize = activatedBitmap.bitMap.textSize;
			root.attributes.put("labelActivated", activatedBitmap.bitMap.text);
		}
		if(disabledBitmap!=null && disabledBitmap.bitMap!=null && disabledBitmap.bitMap.text!=null) {
			textSize = disabledBitmap.bitMap.textSize;
			root.attributes.put("labelDisabled", disabledBitmap.bitMap.text);
		}
		if(textSize>0) root.attributes.put("textSize", Integer.toString(textSize));
		
		// A negative result means no predefined set matched this button.
		int prefId = Button.identifySetFromRes(b);
		if(prefId >= 0)
			root.attributes.put("predefined", Integer.toString(prefId));
		else{
			if(defaultBitmap!=null && defaultBitmap.bitMap!=null && defaultBitmap.bitMap.filename!=null)
				add_content_src_defaults("defaultState", root,defaultBitmap.bitMap.filename);
			else{
				eH.reportError(root, new Attribute.Error("predefined","Either choose a predefined set or set appearance for default button state!"));
				eH.reportError(root, new Attribute.Error("defaultState","Either choose a predefined set or set appearance for default button state!"));
			}
			if(pressedBitmap!=null && pressedBitmap.bitMap!=null && pressedBitmap.bitMap.filename!=null)
				add_content_src_defaults("pressedState", root, pressedBitmap.bitMap.filename);
			if(activatedBitmap!=null && activatedBitmap.bitMap!=null && activatedBitmap.bitMap.filename!=null)
				add_content_src_defaults("activatedState", root, activatedBitmap.bitMap.filename);
			if(disabledBitmap!=null && disabledBitmap.bitMap!=null && disabledBitmap.bitMap.filename!=null)
				add_content_src_defaults("disabledState", root, disabledBitmap.bitMap.filename);
		}
		add_uielement_defaults(root, b);
		return root;
	}
	
	
	/**
	 * With a predefined set, the button is created from resources with the four labels and the
	 * text size. The size defaults to 50 when absent, and stays 50 when it is not an integer,
	 * which is reported. A non-numeric or unknown set number is reported. Otherwise each state
	 * image is resolved with priority 2 and loaded separately, and only states whose bitmap loaded
	 * are registered with the cache.
	 */
	protected Button parse_button(XMLElement x) throws InvalidXMLException{
		if(!"button".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'button'");
		}
		String predef = x.attributes.get("predefined");
		String labelNormal = x.attributes.get("labelDefault");
		String labelPressed = x.attributes.get("labelPressed");
		String labelActive = x.attributes.get("labelActivated");
		String labelDisabled = x.attributes.get("labelDisabled");
		int textSize = 50;
		String textSizeStr = x.attributes.get("textSize");
		if(textSizeStr != null){
			try{
				textSize = Integer.parseInt(textSizeStr);
			}catch(NumberFormatException e){
				eH.reportError(x, new Attribute.Error("textSize", "The text size has to be defined as an integer."));
			}
		}
		
		Button b;
		if(predef!=null){
			try{
				b = Button.createFromRes(null, mRes, Integer.parseInt(predef), null, labelNormal, labelPressed, labelActive, labelDisabled, textSize);
			}catch (NumberFormatException e){
				b = null;
			}
			if (b == null)
				eH.reportError(x, new Attribute.Error("predefined", "Invalid predefined button set!"));
		}else{
			File normalfile=null;
			File activatedfile = null;
			File disabledfile = null;
			File pressedfile = null;
			MBitmap bitmapNormal=null;
			MBitmap bitmapActivated=null;
			MBitmap bitmapDisabled=null;
			MBitmap bitmapPressed=null;
			try{
				// Any exception while resolving or loading leaves this state's file and bitmap
				// null without a report; only a missing default state is reported below.
				normalfile = cm.getFile(URI.create(URIUtil.encodeQuery(x.attributes.get("defaultState"))),2);
				bitmapNormal = MBitmap.createMBitmapFromFile(normalfile.getAbsolutePath(),null,0);
			}catch(Exception e){
			}
			if (normalfile == null && predef == null){
				eH.reportError(x, new Attribute.Error("predefined","Either choose a predefined set or set appearance for default button state!"));
				eH.reportError(x, new Attribute.Error("defaultState","Either choose a predefined set or set appearance for default button state!"));
			}
			
			try{
				activatedfile = cm.getFile(URI.create(URIUtil.encodeQuery(x.attributes.get("activatedState"))),2);
				bitmapActivated = MBitmap.createMBitmapFromFile(activatedfile.getAbsolutePath(),null,0);
			}catch(Exception e){
			}
			
			try{
				disabledfile = cm.getFile(URI.create(URIUtil.encodeQuery(x.attributes.get("disabledState"))),2);
				bitmapDisabled = MBitmap.createMBitmapFromFile(disabledfile.getAbsolutePath(),null,0);
			}catch(Exception e){
			}
			
			try{
				pressedfile = cm.getFile(URI.create(URIUtil.encodeQuery(x.attributes.get("pressedState"))),2);
				bitmapPressed = MBitmap.createMBitmapFromFile(pressedfile.getAbsolutePath(),null,0);
			}catch(Exception e){
			}
			
			b = new Button(null,bitmapNormal,bitmapPressed,bitmapActivated,bitmapDisabled, null);
			if(bitmapNormal!=null) cm.registerContent(normalfile, b);
			if(bitmapActivated!=null) cm.registerContent(activatedfile, b);
			if(bitmapDisabled!=null) cm.registerContent(disabledfile, b);
			if(bitmapPressed!=null) cm.registerContent(pressedfile, b);
		}
		
		parse_uielements_defaults(x,b);
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
		}
		return b;
	}
	
	
	
	/**
	 * Declares initState, exactly one contents element, eventTrigger children that may repeat from
	 * zero, and the shared UI attributes.
	 */
	public XMLElement build_stateContainer(XMLElement parent){
		XMLElement root = new XMLElement(parent,"stateContainer");
		
		try {
			root.allowed_attributes.put("States", new Attribute[]{
					new Attribute("initState", State.class, ""),
				});
			root.allowed_elements.add(new Element("contents",1,1));
			root.allowed_elements.add(new Element("eventTrigger",0,-1));
			add_uielement_defaults(root);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return root;
	}
	
	
	/**
	 * Writes the current state as initState, printing the stack trace if it is not a valid State.
	 * It then writes one eventTrigger for each element in the container's event emitter map, each
	 * referenced through inv_refs.
	 */
	protected XMLElement build_stateContainer(XMLElement parent, StateContainer e)
			throws InvalidDataStructureException{
		if(e == null) throw new InvalidDataStructureException("StateContainer must not be null!");
		XMLElement root = build_stateContainer(parent);
		
		try {
			root.attributes.put("initState",new State(e.getState(null)).toString());
		} catch (InvalidStateException ex) {
			ex.printStackTrace();
		}
		
		
		
		Map<UIElement, List<UIStateEvent>> triggers = e.getEventEmitters();
		for(UIElement ref : triggers.keySet()){
			root.elements.add(build_eventTrigger(root,ref,triggers.get(ref)));
		}
		
		add_uielement_defaults(root,e);
		return root;
	}
	
	
	
	/**
	 * Works in three steps whose order matters. Contents are parsed first so their labels exist in
	 * refs. The container is then built to learn the valid state length. Finally the event
	 * triggers are parsed against that length and those labels. An empty or absent initState
	 * parses to null. If the container rejects initState, this is reported and the container is
	 * built again without it.
	 */
	protected StateContainer parse_stateContainer(XMLElement x) throws InvalidXMLException{
		if(!"stateContainer".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'stateContainer'");
		}
		
		
		
		String initState_ = x.attributes.getOrDefault("initState", "");
		long [] initState = null;
		
		try {
			initState = (long[]) new State(initState_).getValue();
		} catch (InvalidStateException e) {
			eH.reportError(x, new Attribute.Error("initState", "Format of given initState incorrect!"));
		}
		

		List<UIElement> content = new ArrayList<UIElement>();
		boolean contents_f=false;
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			if("contents".equals(((XMLElement) xx).name)){
				if(contents_f){
					eH.reportError(xx,new Element.Error("Unexpected element! Duplicate occurence of 'contents' found! (Ignoring it)"));
				}
				content.addAll(parse_contents((XMLElement)xx));
				x.found_labels.addAll(((XMLElement)xx).found_labels);
				contents_f=true;
			} else if("eventTrigger".equals(((XMLElement) xx).name)){
			}else{
				eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
			}
		}
		if(!contents_f) eH.reportError(x,new Element.Error("Missing element! 'contents' has to be present! (Ignoring it)"));
		
		
		StateContainer sc = null;
		try {
			sc = new StateContainer(null,content,initState,null);
		} catch (InvalidStateException e) {
			eH.reportError(x,new Attribute.Error("initState", e.getMessage()));
			sc=new StateContainer(null,content,null);
		}
		
		// Every transition state is checked against this length, which is the size of the state
		// the constructed container reports.
		int validStateLength = sc.getState(null).size();
		
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			if("contents".equals(((XMLElement) xx).name)) continue;
			else if("eventTrigger".equals(((XMLElement) xx).name)){
				((XMLElement) xx).found_labels = x.found_labels;
				for(UIStateEvent uie : parse_eventTrigger((XMLElement)xx, validStateLength))
					try {
						// Events that the container rejects are dropped without a report.
						sc.addStateEvent(uie);
					} catch (InvalidStateException e) {
					}
			}else{
				eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
			}
		}
		
		parse_uielements_defaults(x,sc);
		return sc;
	}
	


	/**
	 * Declares the label of the element whose events trigger transitions, plus transitions that
	 * may repeat from zero.
	 */
	public XMLElement build_eventTrigger(XMLElement parent){
		XMLElement root = new XMLElement(parent,"eventTrigger");
		
		try {
			root.allowed_attributes.put("", new Attribute[]{
					new Attribute("ref", Attribute.Reference.class, null)
				});
		} catch (Exception e) {
			e.printStackTrace();
		}
		root.allowed_elements.add(new Element("transition",0,-1));
		return root;
	}
	
	/**
	 * The element must have a label in inv_refs, because the trigger is written as a reference.
	 * Null events write no transitions.
	 */
	protected XMLElement build_eventTrigger(XMLElement parent, UIElement ref, List<UIStateEvent> events)
			throws InvalidDataStructureException{		
		if(ref == null) throw new InvalidDataStructureException("ref must not be null!");
		XMLElement root = build_eventTrigger(parent);
		
		String label = inv_refs.get(ref);
		if(label == null) throw new InvalidDataStructureException("ref has to be a valid reference");
		root.attributes.put("ref", label);
		
		if(events != null)
			for(UIStateEvent e: events)
				root.elements.add(build_transition(root,e));
		return root;
	}
	
	/**
	 * An absent or empty ref is reported, and then no transition children are read, so the trigger
	 * yields an empty list. An unknown ref is reported, but its transitions are still parsed, with
	 * a null element.
	 */
	protected List<UIStateEvent> parse_eventTrigger(XMLElement x, int validStateLength) throws InvalidXMLException{
		if(!"eventTrigger".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'eventTrigger'");
		}
		List<UIStateEvent> transitions = new ArrayList<UIStateEvent>();
		String ref = x.attributes.get("ref");
		UIElement refElement =null;
		if(ref == null || ref.isEmpty())
			eH.reportError(x, new Attribute.Error("ref", "Reference to event trigger missing / empty!"));
		else{
			refElement = refs.get(ref);
			if(refElement == null)
				eH.reportError(x, new Attribute.Error("ref", "Reference to event trigger has to be defined as label somewhere prior to use!"));
					
			for(XMLPart xx : x.elements){
				if(!(xx instanceof XMLElement)) continue;
				if("transition".equals(((XMLElement) xx).name))
					transitions.add(parse_transition((XMLElement)xx, refElement, validStateLength));
				else
					eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
					
			}
			
		}
		
		return transitions;
	}
	

	/**
	 * Declares event, originState and resultState with no default, and newEvent defaulting to
	 * empty.
	 */
	public XMLElement build_transition(XMLElement parent){
		XMLElement root = new XMLElement(parent,"transition");
		
		try {
			root.allowed_attributes.put("", new Attribute[]{
					new Attribute("event", Attribute.Text.class,null),
					new Attribute("originState", State.class, null),
					new Attribute("resultState", State.class, null),
					new Attribute("newEvent", Attribute.Text.class, "")
				});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return root;
	}
	
	/**
	 * The message and both states are required. States are written pipe-separated, such as 0|1,
	 * and newEvent is written only when it is set.
	 */
	protected XMLElement build_transition(XMLElement parent, UIStateEvent e)
			throws InvalidDataStructureException{
		if(e == null) throw new InvalidDataStructureException("UIStateEvent must not be null!");
		if(e.message == null) throw new InvalidDataStructureException("UIStateEvent.message must not be null!");
		if(e.srcState == null) throw new InvalidDataStructureException("UIStateEvent.srcState must not be null!");
		if(e.targetState == null) throw new InvalidDataStructureException("UIStateEvent.targetState must not be null!");
		
		XMLElement root = build_transition(parent);
		root.attributes.put("event", e.message );
		
		root.attributes.put("originState", new State(e.srcState).toString());
		root.attributes.put("resultState", new State(e.targetState).toString());
		if(e.newEvent!=null)
			root.attributes.put("newEvent", e.newEvent);
		return root;
	}
	
	
	/**
	 * Each state must be present, must parse, and must have exactly validStateLength values. Each
	 * failure is reported and the event is still created, with a null state wherever the value was
	 * missing or did not parse. With a length of 2, resultState "1" is reported as found 1
	 * expected 2 but kept.
	 */
	protected UIStateEvent parse_transition(XMLElement x, UIElement ref, int validStateLength) throws InvalidXMLException{
		if(!"transition".equals(x.name)){
			throw new InvalidXMLException("Wrong name:'"+x.name+"' expected:'transition'");
		}
		String msg = x.attributes.get("event");
		String oldStateStr = x.attributes.get("originState");
		String newStateStr = x.attributes.get("resultState");
		String newEvent = x.attributes.get("newEvent");
		if(msg == null || msg.isEmpty())
			eH.reportError(x, new Attribute.Error("event", "The event triggering the transistion has to be defined!"));
		long[] oldState = null;
		if(oldStateStr == null)
			eH.reportError(x, new Attribute.Error("originState", "The original state of the transistion has to be defined!"));
		else
			try {
				oldState = (long[])new State(oldStateStr).getValue();
				int length = oldState != null?oldState.length:0;
				if(length != validStateLength)
					eH.reportError(x, new Attribute.Error("originState", "The original state does not match the expected length! found:"+length+" expected:"+validStateLength));
			} catch (Exception e) {
				eH.reportError(x, new Attribute.Error("originState", "The original state does not have a valid format!"));
			}
		long[] newState = null;
		if(newStateStr == null)
			eH.reportError(x, new Attribute.Error("resultState", "The resulting state of the transistion has to be defined!"));
		else
			try {
				newState = (long[])new State(newStateStr).getValue();
				int length = newState != null?newState.length:0;
				if(length != validStateLength)
					eH.reportError(x, new Attribute.Error("resultState", "The resulting state does not match the expected length! found:"+length+" expected:"+validStateLength));
			} catch (Exception e) {
				eH.reportError(x, new Attribute.Error("resultState", "The resulting state does not have a valid format!"));
			}
		
		for(XMLPart xx : x.elements){
			if(!(xx instanceof XMLElement)) continue;
			eH.reportError(xx,new Element.Error("Unexpected element! (Ignoring it)"));
		}
		
		return new UIStateEvent(ref,msg,oldState,newState,newEvent);
	}
	
	/**
	 * Convenience forms that use the attribute name src.
	 */
	protected void add_content_src_defaults(XMLElement root){
		add_content_src_defaults("src", root);
	}
	
	protected void add_content_src_defaults(XMLElement root, String filename) throws InvalidDataStructureException{
		add_content_src_defaults("src", root, filename);
	}
	
	
	
	/**
	 * Declares the Data attribute group as attr_name plus archive. When attr_name is already
	 * declared in another group, as with tour media and button states, the group gets archive
	 * alone; an earlier Data group holding attr_name keeps it. Replaces any earlier Data group and
	 * returns whether one existed.
	 */
	protected boolean add_content_src_defaults(String attr_name,XMLElement root){
		boolean need_adding = true;
		for(String category : root.allowed_attributes.keySet()){
			// The Data group itself is skipped, so a Data group from an earlier call does not
			// count as a declaration elsewhere.
			if(!"Data".equals(category) && root.allowed_attributes.get(category) != null)
				for(Attribute a : root.allowed_attributes.get(category))
					if(attr_name.equals(a.name)){
						need_adding = false;
						break;
					}
						
			if(!need_adding) break;
		}
		boolean data_already_exists = false;
		try {
			if(need_adding){
				data_already_exists = root.allowed_attributes.put("Data", new Attribute[]{
					new Attribute(attr_name 	,Attribute.URI.class	,null),
					new Attribute("archive"		,Attribute.URI.class	,"")
				}) != null;
			}else{
				data_already_exists = root.allowed_attributes.put("Data", new Attribute[]{
					new Attribute("archive"		,Attribute.URI.class	,"")
				}) != null;
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
		return data_already_exists;
	}
	
	
	
	/**
	 * Declares the Data group, then maps the local file back to its original URI through the
	 * cache. The URI path becomes attr_name, and its archive query value, if any, becomes archive:
	 * an original URI /scene/tex.png?archive=pack.zip writes /scene/tex.png and pack.zip. A file
	 * the cache cannot map throws.
	 */
	protected void add_content_src_defaults(String attr_name,XMLElement root, String filename) throws InvalidDataStructureException{
		if(attr_name == null) throw new InvalidDataStructureException("attr_name must not be null!");
		if(filename == null) throw new InvalidDataStructureException("filename must not be null!");
		
		String src = null;
		String archive = null;


		boolean data_already_exists = add_content_src_defaults(attr_name,root);
		URI uri = cm.getURI(new File(filename));
		if(uri != null){
			src = uri.getPath();
			try {
				Map<String,String> queries = splitQuery(uri);
				archive = queries.get("archive");
			} catch (UnsupportedEncodingException e) {
			}
		}else{
			throw new InvalidDataStructureException("Could not locate original URI in cache! (Make sure that your CacheManager remembers them!)");
		}
		root.attributes.put(attr_name, src);
		String ex_archive=null;
		if(archive != null)
			ex_archive = root.attributes.put("archive", archive);
		// When a Data group was already declared and an earlier source of this element wrote an
		// archive, this source's archive must equal it, or building fails.
		if(data_already_exists && ex_archive != null && !ex_archive.equals(archive))
			throw new InvalidDataStructureException("archives are not identical!!");
	}
	
	/**
	 * Splits a URI query into decoded name/value pairs: "archive=a.zip&x=1" gives {archive=a.zip,
	 * x=1}. A URI without a query gives no pairs. Each pair must contain '='. A repeated name keeps
	 * its last value.
	 */
	protected Map<String, String> splitQuery(URI uri) throws UnsupportedEncodingException {
	    Map<String, String> query_pairs = new HashMap<String, String>();
	    String query = uri.getQuery();
	    if (query == null) return query_pairs;
	    String[] pairs = query.split("&");
	    for (String pair : pairs) {
	        int idx = pair.indexOf("=");
	        // Name and value are split at the first '=', so a value may itself contain '=':
	        // "a=b=c" gives a mapped to "b=c".
	        query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
	    }
	    return query_pairs;
	}
	
	/**
	 * Convenience form that reads the src attribute.
	 */
	protected File[] parse_content_src_defaults(XMLElement x, int priority){
		return parse_content_src_defaults(null,x,priority);
	}
	
	
	/**
	 * Resolves a source to local files and returns them as {archive, source}, with archive null
	 * when the element names none. Without an archive, the source URI goes straight to the cache.
	 * With one, the archive is fetched as a zip, and the source is taken as a path inside it that
	 * may not lead outside that folder, so src "../x.png" is refused. Each failure is reported and
	 * yields the empty File as the source, so callers always get two entries.
	 */
	protected File[] parse_content_src_defaults(String attr_name,XMLElement x, int priority){
		if(attr_name == null)
			attr_name = "src";
		String src = x.attributes.get(attr_name);
		String archive = x.attributes.get("archive");
		File archivefile = null, srcfile;
		if(src == null || src.isEmpty()){
			eH.reportError(x, new Attribute.Error(attr_name,"The data source has to be defined!"));
			// An empty src is turned into null so that it counts as missing, and the resolution
			// failure that follows is not reported a second time.
			src = null;
		}
		if(archive == null || archive.isEmpty()){
			try{
				URI uri = URI.create(URIUtil.encodeQuery(src));
				srcfile = cm.getFile(uri,priority);
			}catch(Exception e){
				if(src != null && !src.isEmpty())
					eH.reportError(x, new Attribute.Error(attr_name,e.getMessage()));
				srcfile = new File("");
			}
			
		}else{
			try{
				URI uri = URI.create(URIUtil.encodeQuery(archive));
				archivefile = cm.getFileArchive(uri,priority,"zip");
				srcfile = new File(archivefile,src);
				if(!isWithinFolder(archivefile, srcfile))
					throw new IOException("Data source '"+src+"' lies outside of the archive folder");
			}catch(Exception e){
				if(src != null && !src.isEmpty())
					eH.reportError(x, new Attribute.Error("archive",e.getMessage()));
				srcfile = new File("");
					
			}
		}
		return new File[]{archivefile,srcfile};
	}
	
	
	/**
	 * Compares canonical paths, which resolves .. segments and symbolic links. A separator is
	 * required after the folder path, so a sibling with the same prefix fails: /data/pack contains
	 * /data/pack/a.png but not /data/pack2/a.png. The folder itself counts as within.
	 */
	private static boolean isWithinFolder(File folder, File file) throws IOException{
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return filePath.equals(folderPath) || filePath.startsWith(prefix);
	}
	
	/**
	 * Splits a matrix in the default_geom layout into position (entries 12-14), a size per axis
	 * (the length of its column) and a 3x3 rotation, in the order parse_geometry reads them back.
	 * The output arrays must be preallocated with lengths 3, 3 and 9. A null matrix is taken as
	 * identity: pos 0 0 0, size 1 1 1, rotation identity, since each sum of squares under the root
	 * is 1 and each division is by 1.
	 */
	protected void split_geometry(float[] geom, float[] pos, float[] size, float[] rotation){
		if(geom == null) geom = default_geom.clone();
		
		pos[0] = geom[12];
		pos[1] = geom[13];
		pos[2] = geom[14];
		// A first column of 2 0 0 gives size[0] = 2 and rotation entries 1 0 0, while a
		// zero-length column divides zero by zero and gives NaN rotation entries.
		double[] size_dbl = new double[]{
				Math.sqrt(geom[0]*geom[0]+geom[1]*geom[1]+geom[2]*geom[2]),
				Math.sqrt(geom[4]*geom[4]+geom[5]*geom[5]+geom[6]*geom[6]),
				Math.sqrt(geom[8]*geom[8]+geom[9]*geom[9]+geom[10]*geom[10])
		};
		size[0] = (float) size_dbl[0];
		size[1] = (float) size_dbl[1];
		size[2] = (float) size_dbl[2];
		rotation[0] = (float) (geom[0]/size_dbl[0]);
		rotation[1] = (float) (geom[1]/size_dbl[0]);
		rotation[2] = (float) (geom[2]/size_dbl[0]);
		rotation[3] = (float) (geom[4]/size_dbl[1]);
		rotation[4] = (float) (geom[5]/size_dbl[1]);
		rotation[5] = (float) (geom[6]/size_dbl[1]);
		rotation[6] = (float) (geom[8]/size_dbl[2]);
		rotation[7] = (float) (geom[9]/size_dbl[2]);
		rotation[8] = (float) (geom[10]/size_dbl[2]);
	}

	/**
	 * Builds a matrix in the default_geom layout from whichever geometry attributes are present,
	 * applying them in a fixed order so that later ones win: geometry, pos, rotation, size, then
	 * xPos, yPos, zPos, and finally width, height, depth. rotation overwrites the axes and
	 * discards any scale from geometry, while the size attributes multiply them. Each bad value is
	 * reported and skipped. An identity rotation with size "2 3 4" gives axes of length 2, 3 and
	 * 4.
	 */
	private float[] parse_geometry(XMLElement x){
		float[] geometry = default_geom.clone();
		String value;

		value = x.attributes.get("geometry");
		if(value != null){
			try {
				// The twelve values are three axes followed by the position: values 0-2 fill
				// entries 0-2, 3-5 fill 4-6, 6-8 fill 8-10, and 9-11 fill 12-14.
				Matrix34F geom = new Matrix34F(value);
				for(int i=0;i<3;i++){
					geometry[i] = geom.f[i];
					geometry[i+4] = geom.f[i+3];
					geometry[i+8] = geom.f[i+6];
					geometry[i+12] = geom.f[i+9];
				}
			} catch (Exception e) {
				eH.reportError(x, new Attribute.Error("geometry", "Invalid value for geometry"));
				eH.reportError(x, new Attribute.Error("size", "Invalid value for geometry"));
				eH.reportError(x, new Attribute.Error("pos", "Invalid value for geometry"));
				eH.reportError(x, new Attribute.Error("rotation", "Invalid value for geometry"));
			}
		}
		value = x.attributes.get("pos");
		if(value != null){
			try {
				Vec3F pos = new Vec3F(value);
				for(int i=0;i<3;i++){
					geometry[i+12] = pos.f[i];
				}
			} catch (Exception e) {
				eH.reportError(x, new Attribute.Error("pos", "Invalid value for pos"));
			}
		}
		value = x.attributes.get("rotation");
		if(value != null){
			try {
				Matrix33F rot = new Matrix33F(value);
				for(int i=0;i<3;i++){
					geometry[i] = rot.f[i];
					geometry[i+4] = rot.f[i+3];
					geometry[i+8] = rot.f[i+6];
				}
			} catch (Exception e) {
				eH.reportError(x, new Attribute.Error("rotation", "Invalid value for rotation"));
			}
		}
		value = x.attributes.get("size");
		if(value != null){
			try {
				Vec3F size = new Vec3F(value);
				for(int i=0;i<3;i++){
					// Each size value multiplies a whole axis column, so size.f[0] scales entries
					// 0-2.
					geometry[i] *= size.f[0];
				}
				for(int i=0;i<3;i++){
					geometry[i+4] *= size.f[1];
				}
				for(int i=0;i<3;i++){
					geometry[i+8] *= size.f[2];
				}
			} catch (Exception e) {
				eH.reportError(x, new Attribute.Error("size", "Invalid value for size"));
			}
		}
		
		
		value = x.attributes.get("xPos");
		if(value != null){
			try {
				geometry[12] = Float.parseFloat(value);
			} catch (Exception e) {
				eH.reportError(x, new Attribute.Error("pos", "Invalid value for x position"));
				eH.reportError(x, new Attribute.Error("xPos", "Invalid value for x position"));
			}
		}
		
		value = x.attributes.get("yPos");
		if(value != null){
			try {
				geometry[13] = Float.parseFloat(value);
			} catch (Exception e) {
				eH.reportError(x, new Attribute.Error("pos", "Invalid value for y position"));
				eH.reportError(x, new Attribute.Error("yPos", "Invalid value for z position"));
			}
		}
		
		value = x.attributes.get("zPos");
		if(value != null){
			try {
				geometry[14] = Float.parseFloat(value);
			} catch (Exception e) {
				eH.reportError(x, new Attribute.Error("pos", "Invalid value for z position"));
				eH.reportError(x, new Attribute.Error("zPos", "Invalid value for z position"));
			}
		}

		
		value = x.attributes.get("width");
		if(value != null){
			try {
				for(int i=0;i<3;i++){
					// width, height and depth multiply on top of any size, so size "2 1 1" with
					// width "3" turns a unit first axis into one of length 6.
					geometry[i] *= Float.parseFloat(value);
				}
			} catch (Exception e) {
				eH.reportError(x, new Attribute.Error("size", "Invalid value for width"));
				eH.reportError(x, new Attribute.Error("width", "Invalid value for depth"));
			}
		}
		value = x.attributes.get("height");
		if(value != null){
			try {
				for(int i=0;i<3;i++){
					geometry[i+4] *= Float.parseFloat(value);
				}
			} catch (Exception e) {
				eH.reportError(x, new Attribute.Error("size", "Invalid value for height"));
				eH.reportError(x, new Attribute.Error("height", "Invalid value for height"));
			}
		}
		value = x.attributes.get("depth");
		if(value != null){
			try {
				for(int i=0;i<3;i++){
					geometry[i+8] *= Float.parseFloat(value);
				}
			} catch (Exception e) {
				eH.reportError(x, new Attribute.Error("size", "Invalid value for depth"));
				eH.reportError(x, new Attribute.Error("depth", "Invalid value for depth"));
			}
		}
		return geometry;
	}
	
	
	
	/**
	 * Three floats written as whitespace-separated text with four decimals. The text must split
	 * into exactly three tokens, so leading whitespace, which yields an empty first token, is
	 * rejected.
	 */
	public static class Vec3F extends	DAROXMLDocument.XMLElement.Attribute.Vec3F{
		public Vec3F(String s) throws NumberFormatException{
			String[] str = s.split("\\s+");
			if(str.length != 3 ) throw new NumberFormatException("Invalid length! found:"+str.length+" expected:3");
			for(int i=0;i<3;i++)
				f[i] = Float.parseFloat(str[i]);
		}
		/**
		 * The Object form casts to float[] and then checks the length like the array form; the
		 * matrix classes below do the same.
		 */
		public Vec3F(Object o){
			this((float[])o);
		}
		public Vec3F(float[] f){
			if(f.length != 3) throw new NumberFormatException("Length of array does not match matrix size! found:"+f.length+" expected:3"); 
			for(int i=0;i<3;i++)
				this.f[i] = f[i];
		}
		@Override
		public String toString(){
			return String.format("%.4f", f[0])+" "+
					String.format("%.4f", f[1])+" "+
					String.format("%.4f", f[2]);
		}
	}
	
	/**
	 * Nine floats as whitespace-separated text, read and written in the order split_geometry fills
	 * rotation, the three axes one after another.
	 */
	public static class Matrix33F extends 	DAROXMLDocument.XMLElement.Attribute.Matrix33F{
		public Matrix33F(String s) throws NumberFormatException{
			String[] str = s.split("\\s+");
			if(str.length != 9 ) throw new NumberFormatException("Invalid length! found:"+str.length+" expected:9");
			for(int i=0;i<9;i++)
				f[i] = Float.parseFloat(str[i]);
		}
		public Matrix33F(Object o){
			this((float[])o);
		}
		public Matrix33F(float[] f){
			if(f.length != 9) throw new NumberFormatException("Length of array does not match matrix size! found:"+f.length+" expected:9"); 
			for(int i=0;i<9;i++)
				this.f[i] = f[i];
		}
		@Override
		public String toString(){
			return String.format("%.4f", f[0])+" "+
					String.format("%.4f", f[1])+" "+
					String.format("%.4f", f[2])+" "+
					String.format("%.4f", f[3])+" "+
					String.format("%.4f", f[4])+" "+
					String.format("%.4f", f[5])+" "+
					String.format("%.4f", f[6])+" "+
					String.format("%.4f", f[7])+" "+
					String.format("%.4f", f[8]);
		}
		
	}

	/**
	 * Twelve floats, three axes of three followed by the position, in the order parse_geometry
	 * copies them.
	 */
	public static class Matrix34F extends 	DAROXMLDocument.XMLElement.Attribute.Matrix34F{
		public Matrix34F(String s) throws NumberFormatException{
			String[] str = s.split("\\s+");
			if(str.length != 12 ) throw new NumberFormatException("Invalid length! found:"+str.length+" expected:12");
			for(int i=0;i<12;i++)
				f[i] = Float.parseFloat(str[i]);
		}
		public Matrix34F(Object o){
			this((float[])o);
		}
		public Matrix34F(float[] f){
			if(f.length != 12) throw new NumberFormatException("Length of array does not match matrix size! found:"+f.length+" expected:12"); 
			for(int i=0;i<12;i++)
				this.f[i] = f[i];
		}
		@Override
		public String toString(){
			return String.format("%.4f", f[0])+" "+
					String.format("%.4f", f[1])+" "+
					String.format("%.4f", f[2])+" "+
					String.format("%.4f", f[3])+" "+
					String.format("%.4f", f[4])+" "+
					String.format("%.4f", f[5])+" "+
					String.format("%.4f", f[6])+" "+
					String.format("%.4f", f[7])+" "+
					String.format("%.4f", f[8])+" "+
					String.format("%.4f", f[9])+" "+
					String.format("%.4f", f[10])+" "+
					String.format("%.4f", f[11]);
		}
		
	}

	/**
	 * A state is a long array written as values joined by '|': "3|0|7" parses to {3, 0, 7} and
	 * prints back the same way. Empty text parses to a null state, which prints as the empty
	 * string.
	 */
	public static class State extends 	DAROXMLDocument.XMLElement.Attribute.State{
		/**
		 * Unboxing a null entry throws NullPointerException, which is turned into
		 * InvalidStateException.
		 */
		public State(List<Long> s) throws InvalidStateException{
			state = new long[s.size()];
			try{
				for(int i=0;i<s.size();i++){
					state[i] = s.get(i);
				}
			}catch(NullPointerException e){
				throw new InvalidStateException("Null pointers not allowed in state list!");
			}
		}
		public State(String s) throws InvalidStateException{
			state = parseState(s);
		}
		/**
		 * The Object form keeps the given array itself, while the long[] form stores a clone.
		 */
		public State(Object o){
			state = (long[])o;
		}
		public State(long [] s){
			state = s.clone();
		}
		private static	long[] parseState(String str) throws InvalidStateException{
			if(str.isEmpty()) return null;
			// split drops trailing empty strings, so "1|" parses to {1}. An empty middle part, as
			// in "1||2", fails Long.parseLong and becomes InvalidStateException.
			String[] parts = str.split("\\|");
			long[] result = new long[parts.length];
			try{
			for(int i=0;i<parts.length;i++){
				result[i] = Long.parseLong(parts[i]);
			}
			}catch(NumberFormatException e){
				throw new InvalidStateException(e.getMessage());
			}
			return result;
		}
		
		@Override
		public String toString(){
			String result = "";
			
			if(this.state != null )
				for(long l: state){
					if(result.isEmpty())
						result += l;
					else
						result += "|"+l;
				}
			return result;
		}
	}
	
}
