package com.dalvinia.realbrowsers;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides a point for RBI event processing to be handled by "listeners".
 * This enables Trainer to hook into the events from the browser, and respond appropriately.
 */
public class RealBrowserIntegration
{
   public static RealBrowserIntegration getInstance()
   {
      return INSTANCE;
   }

   private static final RealBrowserIntegration INSTANCE = new RealBrowserIntegration();

   private static Map<RBIMessageType, ArrayList<RealBrowserMessageHandler>> HANDLERS;

   //Must only construct once - constructing resets the registered handlers
   public RealBrowserIntegration()
   {
      HANDLERS = new HashMap<>();
   }

   /**
    * Handlers for a type accumulate in registration order. Adding the same handler twice makes it
    * run twice per event.
    */
   public void addListener(RBIMessageType type, RealBrowserMessageHandler handle_event)
   {
      ArrayList<RealBrowserMessageHandler> type_handlers = HANDLERS.get(type);
      if (type_handlers == null)
      {
         type_handlers = new ArrayList<RealBrowserMessageHandler>();
         HANDLERS.put(type, type_handlers);
      }
      type_handlers.add(handle_event);
   }

   /**
    * This receives the data from the SocketServer, and is responsible for
    * understanding the request and routing it to the appropriate listener(s).
    *
    * @param path The URL identifying what kind of event this is.
    */
   public RBIMessageResponse handleEvent(String path, String data)
   {
      RBIMessageResponse response = null;

      // The segment between "/rbi/" and the next slash selects the type, so "/rbi/be/x" yields
      // "be". find() allows text before "/rbi/", but the trailing slash is required: "/rbi/be"
      // does not match.
      Pattern pattern = Pattern.compile("/rbi/([a-zA-Z0-9_]+)/");
      Matcher matcher = pattern.matcher(path);
      if (matcher.find())
      {
         RBIMessageType event_type = RBIMessageType.getTypeForPath(matcher.group(1));
         if (event_type != null)
         {
            ArrayList<RealBrowserMessageHandler> list = HANDLERS.get(event_type);
            // Every handler for the type runs. Only the first non-null response is returned; later
            // ones are logged and dropped.
            for (int i = 0; list != null && i < list.size(); i++)
            {
               try
               {
                  RealBrowserMessageHandler handler = list.get(i);
                  RBIMessageResponse this_response = handler.processEvent(path, data);
                  if (this_response != null)
                  {
                     if (response == null)
                     {
                        response = this_response;
                     }
                     else
                     {
                        Debug.log.out("RealBrowserIntegration.handleEvent() - have multiple responses to return! This is not good.");
                     }
                  }
               }
               catch (Exception ex)
               {
                  // A throwing handler is logged and skipped so the remaining handlers still run.
                  Debug.log.out("RealBrowserIntegration.handleEvent() - exception : ", ex);
               }
            }
         }
      }

      // A non-matching path, an unknown type, no handlers or no response all give a FAIL response,
      // so this never returns null.
      if (response == null)
      {
         Debug.log.out("RealBrowserIntegration.handleEvent() - no matches for path: " + path);
         response = new RBIMessageResponse("FAIL");
      }
      return response;
   }

}
