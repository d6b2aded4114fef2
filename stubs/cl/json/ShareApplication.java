// Stand-in for the share-sheet module's interface (its npm package ships only as source for React
// Native's Gradle build): the application names the FileProvider authority that shared files use.
package cl.json;

public interface ShareApplication {
  String getFileProviderAuthority();
}
