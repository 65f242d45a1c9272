package com.selvozo.common;

import java.util.List;

public final class ClipData2 {
  
  public final String title;   
  public final String author;       
  private final String kind;   
  private final long createdAt;          
  private final boolean pinned;        
  public final String content;      
  private final long updatedAt;      
  public final List<ExperimentVariant> variations;
  
  public ClipData2 (String title, String author, String kind, long createdAt, boolean pinned, String content, long updatedAt, List<ExperimentVariant> variations) {
    this.title = title;
    this.author = author;
    this.kind = kind;
    this.createdAt = createdAt;
    this.pinned = pinned;
    this.content = content;
    this.updatedAt = updatedAt;
    this.variations = variations;
  }
  
}
