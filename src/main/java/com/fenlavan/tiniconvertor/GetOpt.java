package com.fenlavan.tiniconvertor;

/**
* This class is responsible for the getting the options from
* the Command line
*
*/
public class GetOpt
{
       // Instance Variables
       private String[] args = null;
       private int index = 0;
       private int internal_index = 0;
       /**
        * One char per option letter. A letter followed by ':' takes an argument, e.g. "ao:" gives
        * flag a and option o with an argument.
        */
       private char[] optionArray = null;
       private boolean hasExtra=false;

       // public final
       public static final int optEOF=-1;
       public static final int optERR=-2;

       /**
       * The constructor
       */
       public GetOpt(String[] args, String opts)
       {
              this.args = args;
              optionArray = opts.toCharArray();
       }

       /**
       * Method returns the option specified
       * or EOF(-1) if there are no more options
       * returns ERR(-2) when there are errors
       */
       public synchronized int getopt()
       {
              // Cleared on every call, so optArgGet() only reports the argument of the most recent
              // option.
              int option = optEOF;
              hasExtra=false;
              if(index >= args.length)
                     return option;
              char[] temp = args[index].toCharArray();
              // Non-zero while inside a group like "-abc". It is the position of the last letter
              // returned, so the next letter is at internal_index + 1. For "-abc": 'a' sets it to
              // 1, 'b' to 2, and 'c' resets it to 0 and moves to the next word.
              if(internal_index != 0)
              {
                     // get the next option
                     option = temp[internal_index+1];
                     if(internal_index == temp.length-2)
                     {
                            internal_index = 0;
                            index++;
                     }
                     else
                     {
                            internal_index++;
                     }
              }
              else
              {
                  // Words without a leading '-', a bare "-" and empty words are skipped and never
                  // returned.
                  while(index < args.length)
                  {
                     temp = args[index].toCharArray();
                     if((temp.length > 0) && (temp[0] == '-'))
                     {
                            // we can have an option
                            if(temp.length > 1)
                            {
                                   break;
                            }
                     }
                     index++;
                  }
                  if(index == args.length)
                     return optEOF;
                  option = temp[1];
                  if(temp.length > 2)
                         internal_index = 1;
                  else
                  {
                        index++;
                  }
              }
              // -1 means unknown option, 0 means plain flag, 1 means the option takes an argument.
              int about = aboutTheOption(option);
              if(about == -1)
              {
                     // This is an inappropriate option
                     return optERR;
              }
              else if(about == 1)
              {
                     // The option has extra parameters
                     index++;
                     hasExtra = true;
                     // The argument must be the next word, as in "-o file". It is accepted when
                     // the option is alone or last in a group, but not as "-ofile". It is an error
                     // if no word follows.
                     if((internal_index != 0) || ((index-1) >= args.length))
                     {
                            // The rest of the group is dropped, so the next call goes on from
                            // the word after the group.
                            internal_index = 0;
                            return optERR;
                     }
              }
              return option;
       }

       /**
       * method to get information about the option specified
       */
       private int aboutTheOption(int ch)
       {
              // ':' is only a marker in the option string, so it can never match as an option.
              if(ch != ':')
              {
                     for(int i=0;i<optionArray.length;i++)
                     {
                            if(optionArray[i] == ch)
                            {
                                   if( ((i+1) < optionArray.length) &&
                                          (optionArray[i+1] == ':'))
                                          return 1; // Has parameters
                                   return 0; // No parameters
                            }
                     }
              }
              return -1; // No such option
       }

       /**
       * The method to get the extra parameter
       * if the option has one
       */
       public String optArgGet()
       {
              // index was advanced past the argument word, so that word is at index - 1.
              if(hasExtra && ((index-1) < args.length))
                     return args[index-1];
              return null;
       }
}
