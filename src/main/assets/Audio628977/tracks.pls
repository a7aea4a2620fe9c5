[playlist]
File1=b.wav
Title1=Tone B
Length1=1
File2=c.wav
Title2=Tone C
Length2=1
NumberOfEntries=2
Version=2
