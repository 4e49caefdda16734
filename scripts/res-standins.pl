#!/usr/bin/perl
# Stand-ins for the resources that the committed R.java files pin but that neither src/main/res nor a
# library defines yet, so that aapt can give every pinned name its id. They are written under target/
# (never committed), in their plainest form, and their count is printed: it falls to 0 as the app's own
# resources are written.
#
#   res-standins.pl <out res dir> <app res dir> <lib res dirs file> <R.java>...
use strict;
use warnings;
use File::Path qw(make_path remove_tree);
use File::Basename qw(basename);

my ($out, $appres, $libsfile, @rfiles) = @ARGV;
die "usage: $0 <out> <app res> <lib res list> <R.java>...\n" unless @rfiles;

my %pinned;   # type -> {name}
for my $file (@rfiles) {
  open my $f, '<:encoding(UTF-8)', $file or die "$file: $!";
  my $type;
  while (my $line = <$f>) {
    if ($line =~ /\bclass\s+(\w+)\s*\{/) { $type = $1 eq 'R' ? undef : $1; next }
    next unless defined $type && $type ne 'id' && $type ne 'styleable';
    $pinned{$type}{$1} = 1 if $line =~ /\bint\s+(\w+)\s*=/;
  }
  close $f;
}

my %defined;
my @dirs = ($appres);
if (-f $libsfile) { open my $l, '<', $libsfile or die; chomp(my @d = <$l>); push @dirs, grep { length } @d; }
my %tag = ('string-array' => 'array', 'integer-array' => 'array');
for my $res (@dirs) {
  next unless -d $res;
  for my $dir (glob "$res/*") {
    next unless -d $dir;
    (my $type = basename($dir)) =~ s/-.*//;
    for my $file (glob "$dir/*") {
      if ($type eq 'values') {
        open my $f, '<:encoding(UTF-8)', $file or next;
        local $/; my $x = <$f>; close $f;
        while ($x =~ /<([\w-]+)\b([^>]*)>/g) {
          my ($t, $attrs) = ($1, $2);
          next unless $attrs =~ /\bname="([^"]+)"/;
          my $n = $1;
          $t = $1 if $t eq 'item' && $attrs =~ /\btype="(\w+)"/;
          $t = $tag{$t} // $t;
          $defined{$t}{$n} = 1;
        }
      } else {
        (my $n = basename($file)) =~ s/\..*//;
        $defined{$type}{$n} = 1;
      }
    }
  }
}

remove_tree($out);
make_path("$out/values");
my %files;    # type -> body of the stand-in file
my $ns = 'xmlns:android="http://schemas.android.com/apk/res/android"';
%files = (
  layout => qq{<FrameLayout $ns android:layout_width="match_parent" android:layout_height="match_parent"/>\n},
  menu => qq{<menu $ns/>\n},
  drawable => qq{<shape $ns><solid android:color="#FFBDBDBD"/></shape>\n},
  mipmap => qq{<shape $ns><solid android:color="#FFBDBDBD"/></shape>\n},
  xml => qq{<PreferenceScreen/>\n},
  font => qq{<font-family $ns/>\n},
);
my @values;
my $count = 0;
for my $type (sort keys %pinned) {
  for my $n (sort keys %{ $pinned{$type} }) {
    next if $defined{$type}{$n};
    $count++;
    if (exists $files{$type}) {
      make_path("$out/$type");
      open my $o, '>:encoding(UTF-8)', "$out/$type/$n.xml" or die; print $o qq{<?xml version="1.0" encoding="utf-8"?>\n}, $files{$type}; close $o;
    } elsif ($type eq 'string') { push @values, qq{<string name="$n">$n</string>} }
    elsif ($type eq 'color') { push @values, qq{<color name="$n">#FF808080</color>} }
    elsif ($type eq 'dimen') { push @values, qq{<dimen name="$n">0dp</dimen>} }
    elsif ($type eq 'style') { push @values, qq{<style name="$n"/>} }
    elsif ($type eq 'array') { push @values, qq{<string-array name="$n"/>} }
    elsif ($type eq 'plurals') { push @values, qq{<plurals name="$n"><item quantity="other">$n</item></plurals>} }
    else { push @values, qq{<item type="$type" name="$n">$n</item>} }
  }
}
open my $o, '>:encoding(UTF-8)', "$out/values/standins.xml" or die;
print $o qq{<?xml version="1.0" encoding="utf-8"?>\n<resources>\n}, map({ "    $_\n" } @values), "</resources>\n";
close $o;
print STDERR "res-standins.pl: $count pinned resources have no definition in src/main/res yet; stand-ins under target/\n";
