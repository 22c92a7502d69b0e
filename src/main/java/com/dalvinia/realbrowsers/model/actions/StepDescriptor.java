/*
 * Describes each kind of test step that can be recognised or created. A descriptor holds a
 * description template and an image key. Its is method tells whether an existing step is of its
 * kind, and its create method builds a new step that follows a previous one. singleAction builds
 * most descriptors around a prototype BrowserAction: it matches steps by the class of their action
 * and creates steps from a copy of the prototype. The static block fills two lists from the
 * constants: CURRENT_DESCRIPTORS, returned by getCurrentDescriptors, and ALL_DESCRIPTORS, which
 * getDescriptor scans before falling back to UNKNOWN.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.util.SerializationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class StepDescriptor
{
    /**
     * Creates a new descriptor.
     * 
     * @param description the template string
     * @param image_key the key to the relevant image
     */
    public StepDescriptor (String description, String image_key)
    {
        super ();
        _template_string = description;
        _image_key = image_key;
    }

    @Override
    public String toString ()
    {
        return getDescription ();
    }

    /**
     * Retrieves the I18N'd description of this object.
     */
    public String getDescription ()
    {
        return TranslatableTemplate.getTitleString (_template_string);
    }

    /**
     * Returns the human-readable template String, not yet I18N'd.
     * 
     * @return the template
     */
    public String getTranslatableTemplate ()
    {
        return _template_string;
    }

    /**
     * @return the imageKey
     */
    public String getImageKey ()
    {
        return _image_key;
    }

    /**
     * Returns the shared static list itself rather than a copy.
     */
    public static List<StepDescriptor> getCurrentDescriptors ()
    {
        return CURRENT_DESCRIPTORS;
    }
    /**
     * Scans ALL_DESCRIPTORS in insertion order and returns the first descriptor whose is accepts
     * the step, so list order settles overlaps. UNKNOWN is not in the list and is returned only
     * when nothing matches.
     */
    public static StepDescriptor getDescriptor (ToStep step)
    {
    	for (StepDescriptor desc : ALL_DESCRIPTORS)
    	{
    		if (desc.is (step))
    		{
    			return desc;
    		}
    	}
    	return UNKNOWN;
    }
    
    public abstract boolean is (ToStep action);
    
    public abstract Step create (Object previous);
    
    /**
     * Creates a descriptor for steps holding a single action of the prototype's class.
     */
    public static StepDescriptor singleAction (BrowserAction prototype, String description, String image_key, final boolean metrics_on_by_default)
    {
        // The anonymous class captures the prototype. A null prototype gives a descriptor that
        // matches nothing and cannot create steps, which is how UNKNOWN is built.
        return new StepDescriptor (description, image_key)
        {	
            @Override
            public boolean is (ToStep step)
            {
                if (prototype == null)
                {
                    return false;
                }
                
                // Matching uses isInstance, so an action whose class is a subclass of the
                // prototype's class also matches.
                return prototype.getClass ().isInstance (step.toStep ().getAction ());
            }
            			
            @Override
            public Step create (Object previous)
            {
            	// UNKNOWN reaches this branch, so calling create on it always throws.
            	if (prototype == null)
            	{
            		throw new UnsupportedOperationException ("unable");
            	}
            	
            	/*
            	 * The new action is a copy of the prototype. If both the previous action and the new one are
            	 * ElementActions, the previous locator is carried over.
            	 */
            	
            	SingleActionStep old_step = null;
            	
            	// A ToStep is unwrapped to its step first, so the locator carry-over and the link
            	// to the previous step both see the real step.
            	if (previous instanceof ToStep)
            	{
            		previous = ((ToStep) previous).toStep ();
            	}
            	
            	// Only a SingleActionStep supplies a previous action; any other previous value
            	// leaves old_step null and skips the locator copy.
            	if (previous instanceof SingleActionStep)
            	{
            		old_step = (SingleActionStep) previous;
            	}
            	
    			BrowserAction new_action = SerializationUtils.copy (prototype);
    			
    			// Example: if the previous step's action is an ElementAction with some locator and
    			// the new action is also an ElementAction, the new action starts with that same
    			// locator.
    			if (old_step != null && old_step.getAction () instanceof ElementAction && new_action instanceof ElementAction)
    			{
    				((ElementAction) new_action).setLocator (((ElementAction) old_step.getAction ()).getLocator ());
    			}
    			
            	// previous must be null, a Step, or a ToStep whose toStep result is a Step; any
            	// other object makes this cast throw ClassCastException.
            	SingleActionStep result = new SingleActionStep ((Step) previous, new_action);
            	// Metrics start enabled only for descriptors built with metrics_on_by_default
            	// true; among the constants here, those are GOTO and CLICK.
            	result.setMetricsEnabled (metrics_on_by_default);
                return result; 
            }
        };
    }
    
    
    /**
     * Each constant pairs a fresh prototype action with its translated label and image file.
     */
    public static final StepDescriptor GOTO = singleAction (new GotoUrlAction (), TextFactory.getText ("action.goto"), "action-goto.png", true);
    public static final StepDescriptor CLICK = singleAction (new ClickElementAction (), TextFactory.getText ("action.click"), "action-click.png", true);
    public static final StepDescriptor TYPE = singleAction (new EnterTextAction (), TextFactory.getText ("action.type"), "action-type.png", false);
    public static final StepDescriptor THINK = singleAction (new ThinkAction (), TextFactory.getText ("action.think"), "action-blank.png", false);
    public static final StepDescriptor SELECT_FRAME = singleAction (new SelectFrameAction (), TextFactory.getText ("action.frame"), "action-select-frame.png", false);
    public static final StepDescriptor SELECT_DEFAULT_FRAME = singleAction (new SelectDefaultFrameAction (), TextFactory.getText ("action.default_frame"), "action-select-frame.png", false);
    public static final StepDescriptor SELECT_OPTION = singleAction (new SelectOptionAction(), TextFactory.getText ("action.option"), "action-select-option.png", false);
    /**
     * Shares MOVE_MOUSE's label and image. It is in ALL_DESCRIPTORS but not in
     * CURRENT_DESCRIPTORS, so getDescriptor still recognises steps whose action is a HoverAction
     * while getCurrentDescriptors does not list it.
     */
    @Deprecated
    public static final StepDescriptor HOVER = singleAction (new HoverAction (), TextFactory.getText ("action.move_mouse"), "action-mouse.png", false);
    public static final StepDescriptor MOVE_MOUSE = singleAction (new MoveMouseAction (), TextFactory.getText ("action.move_mouse"), "action-mouse.png", false);
    public static final StepDescriptor BACK = singleAction (new BackAction (), TextFactory.getText ("action.back"), "action-back.png", false);
    public static final StepDescriptor FORWARD = singleAction (new ForwardAction (), TextFactory.getText ("action.forward"), "action-forward.png", false);
    public static final StepDescriptor NEW_WINDOW = singleAction (new SwitchToNewWindowAction (), TextFactory.getText ("action.new_window"), "action-new-window.png", false);
    public static final StepDescriptor CLOSE_WINDOW = singleAction (new ReturnToPreviousWindowAction (), TextFactory.getText ("action.close_window"), "action-close-window.png", false);
    public static final StepDescriptor VERIFY = singleAction (new VerifyAction (), TextFactory.getText ("action.verify"), "action-verify.png", false);
    public static final StepDescriptor INJECT_SCRIPT = singleAction (new ExecuteScriptAction (), TextFactory.getText ("action.inject_script"), "action-execute-script.png", false);
    public static final StepDescriptor EXECUTE_SCRIPT = singleAction (new ScriptedAction (), TextFactory.getText ("action.execute_script"), "action-execute-script.png", false);
    public static final StepDescriptor EXTRACT = singleAction (new ExtractAction (), TextFactory.getText ("action.extract"), "action-extract-value.png", false);
    public static final StepDescriptor DO_NOTHING = singleAction (new DoNothingAction (), TextFactory.getText ("action.do_nothing"), "action-blank.png", false);
    /**
     * Matches any step whose toStep result is a CompoundStep, without looking at its contents.
     */
    public static final StepDescriptor SIMPLE_COMPOSITE = new StepDescriptor (TextFactory.getText ("step.composite"), "group.png")
    {
		@Override
		public boolean is (ToStep step)
		{
			return step.toStep () instanceof CompoundStep;
		}

		@Override
		public Step create (Object previous)
		{
			// Unlike singleAction, this does not unwrap a ToStep that is not itself a Step; such a
			// value yields an unlinked CompoundStep.
			if (previous instanceof Step)
			{
				return new CompoundStep ((Step) previous, Collections.<Step> emptyList ());
			}
			else
			{
				return new CompoundStep ();
			}
    }};
    
    /**
     * Never matches a step and throws on create; getDescriptor returns it as the fallback.
     */
    public static final StepDescriptor UNKNOWN = singleAction (null, TextFactory.getText ("action.unknown"), "action-unknown.png", false);
    
    private static List<StepDescriptor> CURRENT_DESCRIPTORS;
    private static List<StepDescriptor> ALL_DESCRIPTORS;
    /**
     * Runs after the descriptor constants above because static initialisers run in textual order;
     * if it were placed earlier, it would add null entries. The two lists differ only in order and
     * in HOVER, which only ALL_DESCRIPTORS holds.
     */
    static
    {
        // getCurrentDescriptors hands out this list in the order given here.
        CURRENT_DESCRIPTORS = new ArrayList<> ();

        CURRENT_DESCRIPTORS.add (GOTO);
        CURRENT_DESCRIPTORS.add (CLICK);
        CURRENT_DESCRIPTORS.add (TYPE);
        CURRENT_DESCRIPTORS.add (MOVE_MOUSE);
        CURRENT_DESCRIPTORS.add (SELECT_OPTION);
        CURRENT_DESCRIPTORS.add (BACK);
        CURRENT_DESCRIPTORS.add (FORWARD);
        CURRENT_DESCRIPTORS.add (VERIFY);
        CURRENT_DESCRIPTORS.add (SELECT_FRAME);
        CURRENT_DESCRIPTORS.add (SELECT_DEFAULT_FRAME);
        CURRENT_DESCRIPTORS.add (NEW_WINDOW);
        CURRENT_DESCRIPTORS.add (CLOSE_WINDOW);
        CURRENT_DESCRIPTORS.add (INJECT_SCRIPT);
        CURRENT_DESCRIPTORS.add (EXECUTE_SCRIPT);
        CURRENT_DESCRIPTORS.add (EXTRACT);
        CURRENT_DESCRIPTORS.add (THINK);
        CURRENT_DESCRIPTORS.add (DO_NOTHING);
        CURRENT_DESCRIPTORS.add (SIMPLE_COMPOSITE);
        
        // getDescriptor tries matches in the order given here.
        ALL_DESCRIPTORS = new ArrayList<> ();
        
        ALL_DESCRIPTORS.add (GOTO);
        ALL_DESCRIPTORS.add (CLICK);
        ALL_DESCRIPTORS.add (TYPE);
        ALL_DESCRIPTORS.add (THINK);
        ALL_DESCRIPTORS.add (VERIFY);
        ALL_DESCRIPTORS.add (SELECT_DEFAULT_FRAME);
        ALL_DESCRIPTORS.add (SELECT_FRAME);
        ALL_DESCRIPTORS.add (SELECT_OPTION);
        ALL_DESCRIPTORS.add (HOVER);
        ALL_DESCRIPTORS.add (MOVE_MOUSE);
        ALL_DESCRIPTORS.add (BACK);
        ALL_DESCRIPTORS.add (FORWARD);
        ALL_DESCRIPTORS.add (NEW_WINDOW);
        ALL_DESCRIPTORS.add (CLOSE_WINDOW);
        ALL_DESCRIPTORS.add (INJECT_SCRIPT);
        ALL_DESCRIPTORS.add (EXECUTE_SCRIPT);
        ALL_DESCRIPTORS.add (EXTRACT);
        ALL_DESCRIPTORS.add (DO_NOTHING);
        ALL_DESCRIPTORS.add (SIMPLE_COMPOSITE);
    }

    /**
     * Description passed to the constructor; getDescription runs it through
     * TranslatableTemplate.getTitleString.
     */
    private String _template_string;
    private String _image_key;

    private static final String IMAGE_GOTO = "action-goto.png";
    private static final String IMAGE_CLICK = "action-click.png";
    private static final String IMAGE_MOUSE = "action-mouse.png";
    private static final String IMAGE_TYPE = "action-type.png";
    private static final String IMAGE_SELECT_FRAME = "action-select-frame.png";
    private static final String IMAGE_SELECT_OPTION = "action-select-option.png";
    private static final String IMAGE_BACK = "action-back.png";
    private static final String IMAGE_FORWARD = "action-forward.png";
    private static final String IMAGE_NEW_WINDOW = "action-new-window.png";
    private static final String IMAGE_CLOSE_WINDOW = "action-close-window.png";
    private static final String IMAGE_VERIFY = "action-verify.png";
    private static final String IMAGE_UNKNOWN = "action-unknown.png";
    private static final String IMAGE_EXECUTE_SCRIPT = "action-execute-script.png";
    private static final String IMAGE_EXTRACT_VALUE = "action-extract-value.png";
    private static final String IMAGE_GROUP = "group.png";

    /**
     * THINK and DO_NOTHING also use this image name directly.
     */
    public static final String BLANK_IMAGE = "action-blank.png";
    public static final int ICON_WIDTH = 16;
}
