/*
 * Moves files into and out of the app's internal files directory, from bundled assets, zip
 * archives and the root of external storage. The copy methods share copyFile, which only moves
 * bytes and leaves closing to its callers. readFile and writeFile store a single object with Java
 * serialization, so a saved object must be Serializable and be read back with matching classes.
 * Most methods print the error and return null or false instead of throwing; the SD card and unzip
 * methods pass IOException to the caller.
 */
package com.calrofen.meusim.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FilesUtil
{
    private static String TAG = "FilesUtil";

    /**
     * Le um arquivo. Nesse caso, o arquivo é uma String, em JSON por exemplo
     *
     * @param arquivo
     * @param ctx
     * @return resultado
     */
    public static String getArquivoTexto(String arquivo, Context ctx)
    {
        // Stays null when the file does not exist or reading fails.
        String resultado = null;

        File arquivo_texto = new File(ctx.getFilesDir(), arquivo);

        if (arquivo_texto.exists())
        {
            try
            {
                BufferedReader reader = new BufferedReader(new FileReader(arquivo_texto));
                StringBuilder custoStringJsonBuilder = new StringBuilder();

                // readLine drops line breaks, so lines are joined directly: a file holding "a",
                // newline, "b" returns "ab".
                for (String line = null; (line = reader.readLine()) != null; )
                {
                    custoStringJsonBuilder.append(line);
                }
                reader.close();
                resultado = custoStringJsonBuilder.toString();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return resultado;
    }

    public static boolean copyAssetFile(Context ctx, String nome)
    {
        System.out.println("FilesUtil.copyAssetFile() nome: " + nome);

        boolean ret = false;

        AssetManager assetManager = ctx.getAssets();

        try
        {
            InputStream in = assetManager.open(nome);
            // The same name is used for the asset and the target, so a name with a folder needs
            // that folder to already exist in the files directory, otherwise the open fails and
            // false is returned.
            OutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), nome));

            copyFile(in, out);

            in.close();
            out.flush();
            out.close();
            ret = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * COpia os arquivos contidos em assets para o internal storage
     *
     * @param ctx
     * @return true se todos os arquivos foram copiados
     */
    public static boolean copyAssets(Context ctx)
    {
        System.out.println("FilesUtil.copyAssets()----");

        boolean ret = false;

        AssetManager assetManager = ctx.getAssets();
        String[] files = null;
        try
        {
            // Lists only top-level asset entries; if an entry cannot be opened as a file, the loop
            // stops and returns false, keeping the files already copied.
            files = assetManager.list("");
        } catch (IOException e)
        {
            e.printStackTrace();
            return ret;
        }

        for (String filename : files)
        {
            try
            {
                InputStream in = assetManager.open(filename);
                OutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), filename));

                copyFile(in, out);

                in.close();
                out.flush();
                out.close();
            } catch (Exception e)
            {
                e.printStackTrace();
                return ret;
            }
        }

        ret = true;
        return ret;
    }

    public static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 1024-byte chunks until read returns -1; it neither flushes nor closes either
        // stream.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    /**
     * copia o arquivo recebido para o SDCard
     *
     * @param fileOrigem
     * @param nomeDestino
     * @throws IOException
     */
    public static void copyFileToSDCard(File fileOrigem, String nomeDestino) throws IOException
    {
        File sdCard = Environment.getExternalStorageDirectory();
        // dir is the storage root itself, so mkdirs only acts when that root is missing; an
        // existing file named nomeDestino is overwritten.
        File dir = new File(sdCard.getAbsolutePath());
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        File destino = new File(dir, nomeDestino);

        InputStream in = new FileInputStream(fileOrigem);
        OutputStream out = new FileOutputStream(destino);

        copyFile(in, out);
        in.close();
        out.close();
    }

    /**
     * copia o arquivo recebido do SDCard para o Diretorio destino
     *
     * @param nomeArquivo
     * @param dirDestino
     * @throws IOException
     */
    public static void copyFileFromSDCard(String nomeArquivo, File dirDestino) throws IOException
    {
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard.getAbsolutePath());
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        File origem = new File(dir, nomeArquivo);
        InputStream in = new FileInputStream(origem);
        // The output is opened on dirDestino itself, so it must be a file path, not a folder.
        OutputStream out = new FileOutputStream(dirDestino);
        copyFile(in, out);
        in.close();
        out.close();
    }

    /**
     * Unzip data files
     *
     * @param fileName
     * @throws IOException
     */
    public static void unzipAssetsFile(Context ctx, String fileName) throws IOException
    {
        // The asset stream is closed when unzipToFilesDir closes the ZipInputStream that wraps it.
        InputStream assetsFile = ctx.getAssets().open(fileName);
        unzipToFilesDir(ctx, assetsFile);
    }

    /**
     * Unzip input stream to internal directory
     *
     * @param inputStream - input stream
     * @throws IOException - if some IO problems occur
     */
    public static void unzipToFilesDir(Context ctx, InputStream inputStream) throws IOException
    {
        try
        {
            Log.d(TAG, "unzipToFilesDir");
            ZipInputStream zipInput = new ZipInputStream(inputStream);
            ZipEntry zipEntry = null;
            String baseDir = ctx.getFilesDir().getAbsolutePath();
            // Entry names are resolved under the files directory; mkdir creates one level only, so
            // a folder entry needs its parent created earlier, and a file entry needs its folder
            // to exist.
            while ((zipEntry = zipInput.getNextEntry()) != null)
            {
                Log.d(TAG, "entry " + zipEntry.getName());
                if (zipEntry.isDirectory())
                {
                    Log.d(TAG, "criando diretorio " + zipEntry.getName());
                    File newDirectory = new File(baseDir, zipEntry.getName());
                    if (!newDirectory.exists())
                    {
                        boolean createdSuccessfully = newDirectory.mkdir();
                        if (!createdSuccessfully)
                        {
                            throw new IOException("Unable to create directory - " + newDirectory.getAbsolutePath());
                        }
                    }
                }
                else
                {
                    final int BLOCK_SIZE = 2048;
                    byte[] buffer = new byte[BLOCK_SIZE];
                    FileOutputStream extractedSchemaFile = new FileOutputStream(new File(baseDir, zipEntry.getName()));
                    BufferedOutputStream extractingBufferedStream = new BufferedOutputStream(extractedSchemaFile, buffer.length);
                    int size;
                    while ((size = zipInput.read(buffer, 0, buffer.length)) != -1)
                    {
                        extractingBufferedStream.write(buffer, 0, size);
                    }
                    extractingBufferedStream.flush();
                    extractingBufferedStream.close();
                }
            }
            zipInput.close();
        }
        catch (IOException e)
        {
            // Rethrowing keeps the original IOException for the caller, with the zip stream left
            // as it was at the failure.
            throw e;
        }
    }

    /**
     * Verifica se o arquivo/diretorio existe
     *
     * @param ctx
     * @param path diretorio/arquivo
     * @return true caso exista
     */
    public static boolean isExists(Context ctx, String path)
    {
        // The path is relative to the internal files directory.
        File arquivo = new File(ctx.getFilesDir(), path);

        return arquivo.exists();
    }

    /**
     * remove todos os arquivos do diretório dir, mas não apaga o diretório
     *
     * @param dir
     */
    public static void removeFiles(File dir)
    {
        // Recurses depth-first so a subfolder is emptied before its own delete, since a non-empty
        // folder cannot be deleted; listFiles gives null for a non-folder, which is skipped, and
        // failed deletes are ignored.
        File files[] = dir.listFiles();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                File file = files[i];
                if (file.isDirectory())
                {
                    removeFiles(file);
                }
                Log.d(TAG, "removendo: " + file);
                file.delete();
            }
        }
    }

    /**
     * Returns object readed from a file
     *
     * @param arquivo
     * @param ctx
     * @return the object, or null if it could not be read
     */
    public static Object readFile(String arquivo, Context ctx)
    {

        // Stays null on any failure, including a missing file, a corrupt stream or an unknown
        // class.
        Object obj = null;

        try
        {
            String basePath = ctx.getFilesDir().getAbsolutePath();

            File file = new File(basePath, arquivo);
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            Object objeto = ois.readObject();

            ois.close();
            fis.close();

            obj = objeto;
        }
        catch (Exception e)
        {
        }


        return obj;
    }

    public static void writeFile(Context ctx, String arquivo, Object objetoParaSalvar)
    {
        try
        {
            String basePath = ctx.getFilesDir().getAbsolutePath();

            File file = new File(basePath, arquivo);
            // Opening the stream truncates the file, so a failed write leaves no old content
            // behind.
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);


            oos.writeObject(objetoParaSalvar);

            oos.flush();

            oos.close();
            fos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

}
