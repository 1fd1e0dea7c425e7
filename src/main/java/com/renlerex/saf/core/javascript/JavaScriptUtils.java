package com.renlerex.saf.core.javascript;

import com.renlerex.sae.redox.Session;
import com.renlerex.saf.core.Application;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Component;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.JOptionPane;


@ExtensionInterface
public final class JavaScriptUtils
{

  private static HashMap<String, Object> hostObjects = new HashMap<String, Object>(1);

  private JavaScriptUtils()
  {
    // utility class
  }

  private static void showFormatError(
    final String message,
    final Component parent)
  {
    JOptionPane.showMessageDialog(parent, message, Application.getResources().getString(
      "JavaScriptUtils.FormatError.Title"), JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Let JavaScript engine reference given Java object with given name.
   * 
   * @param name Name which will be available to the JavaScript
   * @param javaObj Java object that JavaScript can access
   */
  public static void registerInstance(
    final String name,
    final Object javaObj)
  {
    hostObjects.put(name, javaObj);
  }

  /**
   * Validates the given script.
   * 
   * @param type The interface that should be implemented
   * @param script The script to be validated
   * @param scriptName Name of the script
   * @return True if script implements interface, false otherwise.
   */
  public static boolean validate(
    final Class<?> type,
    final String script,
    final String scriptName,
    final Component parent)
  {
    try
    {
      getInterface(type, script, scriptName);
      return true;
    }
    catch (NoSuchMethodError nsme)
    {
      nsme.printStackTrace();
      showFormatError(nsme.getLocalizedMessage(), parent);
    }
    catch (ScriptException e)
    {
      e.printStackTrace();
      showFormatError(e.getLocalizedMessage(), parent);
    }

    return false;
  }

  /**
   * The method creates the instance of class <code>T</code> given as parameter based on the JavaScript source code also
   * given as parameter.
   * 
   * @param type Class which instance the method will create, has to be interface type
   * @param script JavaScript source code used when creating the instance
   * @param scriptName Name of the JavaScript source
   * @return Returns the instance of given class type containing JavaScript source code implementation.
   * @throws ScriptException Thrown if errors happen while handling the script
   */
  public static <T> T getInterface(
    final Class<T> type,
    final String script,
    final String scriptName)
    throws ScriptException
  {
    ScriptEngine engine = new ScriptEngineManager().getEngineByName("rhino");

    // Make given Java objects accessible through this engine
    for (Map.Entry<String, Object> entry : hostObjects.entrySet())
    {
      engine.put(entry.getKey(), entry.getValue());
    }

    // Evaluate the script itself
    engine.eval(script);

    if (engine instanceof Invocable)
    {
      Object obj = ((Invocable) engine).getInterface(type);
      if (obj == null)
      {
        throw new NoSuchMethodError("No interface matching: " + scriptName);
      }
      return type.cast(obj);
    }
    else
    {
      return null;
    }
  }

  /**
   * Encrypts JavaScript code.
   * 
   * @param javaScriptCode JavaScript code.
   * @return Encrypted JavaScript code.
   */
  public static String encryptJavaScript(
    String javaScriptCode)
  {
    JavaScriptCipher cipher = new JavaScriptCipher();
    return cipher.encrypt(javaScriptCode);
  }

  /**
   * Decrypts JavaScript code.
   * 
   * @param encryptedCode Encrypted JavaScript code.
   * @return JavaScript code.
   */
  public static String decryptJavaScript(
    String encryptedCode)
  {
    JavaScriptCipher cipher = new JavaScriptCipher();
    return cipher.decrypt(encryptedCode);
  }

  /**
   * Determines whether the user has access rights to edit JavaScript code.
   * 
   * @return true if access is granted, otherwise false.
   */
  public static boolean isJavaScriptEditingEnabled()
  {
    return (Session.getModules() & 8) != 0;
  }

  /**
   * Encrypts JavaScript code and decrypts encrypted code.
   */
  @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Keep default encoding system dependent")
  private static final class JavaScriptCipher
  {
    private Cipher cipher = null;

    /** Word to identify encrypted script */
    private final String prefix = "[>=|=<]";

    private final SecretKeySpec key;

    private final IvParameterSpec iv;

    private final Base64.Encoder coder = Base64.getMimeEncoder();

    private final Base64.Decoder decoder = Base64.getMimeDecoder();

    /**
     * Constructor initializes the encryption variables.
     */
    JavaScriptCipher()
    {
      String encryptionKey = "AES_KEY_16_BYTES";
      String initializationVector = "5454545454545454";

      key = new SecretKeySpec(encryptionKey.getBytes(), "AES");
      iv = new IvParameterSpec(initializationVector.getBytes());

      try
      {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      }
      catch (NoSuchAlgorithmException e)
      {
        e.printStackTrace();
      }
      catch (NoSuchPaddingException e)
      {
        e.printStackTrace();
      }
    }

    /**
     * Encodes the JavaScript.
     * 
     * @param javaScriptCode The original JavaScript code.
     * @return The encoded JavaScript code.
     */
    String encrypt(
      String javaScriptCode)
    {
      String encryptedCoded = null;
      try
      {
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] encrypted = cipher.doFinal(javaScriptCode.getBytes());

        encryptedCoded = coder.encodeToString(encrypted);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      String strCode = (encryptedCoded == null) ? null : new String(encryptedCoded);
      return prefix + strCode;
    }

    /**
     * Decrypts the given JavaScript code.
     * 
     * @param encrypted Encrypted JavaScript code.
     * @return Decrypted JavaScript code.
     */
    String decrypt(
      String encrypted)
    {
      if (!encrypted.startsWith(prefix))
      {
        return encrypted;
      }
      
      byte[] decrypted = null;
      
      String trimmedEncrypted = encrypted.substring(encrypted.indexOf(prefix) + prefix.length());
      
      try
      {
        cipher.init(Cipher.DECRYPT_MODE, key, iv);

        byte[] bytes = decoder.decode(trimmedEncrypted);
        decrypted = cipher.doFinal(bytes);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      return decrypted == null ? null : new String(decrypted);
    }
  }
}
